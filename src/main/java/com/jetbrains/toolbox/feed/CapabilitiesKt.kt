/*
 * Lazily builds a single map of host facts once and keeps it: app build, OS kernel, OS version and
 * its parts, CPU architecture and glibc version. A helper logs any such map one entry per line.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.app.os.AdvancedOsInfo
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.app.os.LinuxInfo
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.platform.build.number.BuildNumber

import org.tinylog.kotlin.Logger

val toolboxAppCapabilitiesTemplate: Map<String, Comparable<*>> by lazy {
    // Hosts without Linux info get BuildNumber.ZERO as their glibc version.
    val glibc = (AdvancedOsInfo.current as? LinuxInfo)?.let { BuildNumber(it.glibcVersion) } ?: BuildNumber.ZERO
    val osBuild = BuildNumber(Os.currentVersion)

    mapOf<String, Comparable<*>>(
        "toolbox_version" to Build.buildNumber,
        "os" to Os.current.kernelName,
        "os_kernel" to Os.current.kernelName,
        "os_version_major" to osBuild.components.getOrNull(0).orEmpty(),
        "os_version_minor" to osBuild.components.getOrNull(1).orEmpty(),
        "os_version_micro" to osBuild.components.getOrNull(2).orEmpty(),
        "os_version" to osBuild.toString(),
        "cpu_arch" to CpuArch.current.archName,
        "glibc" to glibc
    )
}

fun Map<String, Any>.dumpCapabilities() {
    forEach {
        Logger.info("${it.key} = ${it.value}")
    }
}
