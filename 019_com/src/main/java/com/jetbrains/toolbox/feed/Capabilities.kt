/*
 * Builds, lazily on first access, a map of capability values: the app's build number, the OS
 * kernel name and version parts, the CPU architecture and the glibc version. A helper logs any
 * string-keyed map, one entry per line.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.os.systemInfo.AdvancedOsInfo
import com.jetbrains.toolbox.platform.os.systemInfo.CpuArch
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.platform.os.systemInfo.asLinux
import com.jetbrains.toolbox.platform.os.systemInfo.isLinux
import org.tinylog.kotlin.Logger

/**
 * Missing version components become empty strings, so a two-part OS version leaves
 * os_version_micro empty.
 */
val toolboxAppCapabilitiesTemplate: Map<String, Comparable<*>> by lazy {
    mapOf<String, Comparable<*>>(
        "toolbox_version" to com.jetbrains.toolbox.Build.buildNumber,
        "os" to Os.current.kernelName,
        "os_kernel" to Os.current.kernelName,
        "os_version_major" to Os.currentVersion.components.getOrElse(0) { "" },
        "os_version_minor" to Os.currentVersion.components.getOrElse(1) { "" },
        "os_version_micro" to Os.currentVersion.components.getOrElse(2) { "" },
        "os_version" to Os.currentVersion.toString(),
        "cpu_arch" to CpuArch.current.archName,
        // zero on non-Linux platforms
        "glibc" to (if (AdvancedOsInfo.current.isLinux()) AdvancedOsInfo.current.asLinux().glibcVersion else BuildNumber.ZERO)
    )
}

/**
 * Logs each entry as "key = value" at info level, in the map's iteration order.
 */
fun Map<String, Any>.dumpCapabilities() {
    forEach { (key, value) ->
        Logger.info("$key = $value")
    }
}
