package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Returns the string with symbolic environment variables in the form the path expanded using the OS standard.
 */

actual fun expandEnvironmentVariables(path: String): String {
    // The %NAME% form is expanded first and the result is then scanned for $NAME, so a value from
    // the first pass can be expanded again.
    val environmentVariableByStandard = Regex("%([A-Za-z0-9_]+)%")
    var result = environmentVariableByStandard.replace(path) {
        resolveEnvironmentVariable(it.groupValues[1], it.value)
    }
    // The trailing $ is optional, so both $HOME and $HOME$ match.
    val environmentVariableByFishStandard = Regex("\\$([A-Za-z0-9_]+)\\$?")
    result = environmentVariableByFishStandard.replace(result) {
        resolveEnvironmentVariable(it.groupValues[1], it.value)
    }
    return result
}

private fun resolveEnvironmentVariable(name: String, s: String): String {
    if (com.jetbrains.toolbox.common.platform.OS.isWindows && name == "HOME") {
        // On Windows, HOME is taken from USERPROFILE
        val res = System.getenv("USERPROFILE")
        return res
    }

    // The environment is tried first, then the XDG default, then the original text, so unknown
    // names stay unexpanded.
    return System.getenv(name) ?: defaultEnvironmentVariableValue(name) ?: s
}

/**
 * Defaults for the XDG base directory variables.
 */
private fun defaultEnvironmentVariableValue(name: String): String? {
    // For example, XDG_CACHE_HOME without a variable set becomes home/.cache.
    return when (name) {
        "XDG_DATA_HOME" -> StandardPaths.home.resolve(".local").resolve("share").toString()
        "XDG_CACHE_HOME" -> StandardPaths.home.resolve(".cache").toString()
        "XDG_CONFIG_HOME" -> StandardPaths.home.resolve(".config").toString()
        // Defaults for XDG_CONFIG_DIRS and XDG_DATA_DIRS are out of scope
        else -> null
    }
}

val UnknownLinuxDistro = LinuxDistro("unknown", "")

/**
 * @return name and version of the Linux distribution or [UnknownLinuxDistro] if it cannot be determined
 */
actual val linuxOsReleaseInfo: LinuxDistro by lazy {
    // The patterns need quoted values. VERSION_ID="22.04" yields 22.04, while an unquoted NAME=Foo
    // does not match.
    val paths = listOf(
        "/etc/os-release" to LinuxDistro("NAME=\"([^\"]*)\"", "VERSION_ID=\"((\\d+\\.?)*\\d+)\""),
        "/usr/lib/os-release" to LinuxDistro("NAME=\"([^\"]*)\"", "VERSION_ID=\"((\\d+\\.?)*\\d+)\""),
        "/etc/lsb-release" to LinuxDistro("DISTRIB_ID=\"([^\"]*)\"", "DISTRIB_RELEASE=\"((\\d+\\.?)*\\d+)\""),
    )
    // The first existing and readable file wins; the patterns hold the name and version regexes
    for ((key, pattern) in paths) {
        val file = File(key)
        if (file.exists()) {
            try {
                val text = file.readText()
                // A readable file wins even if nothing matches, giving "unknown" and an empty
                // version.
                val distroName = pattern.name.toRegex().find(text)?.groupValues?.getOrNull(1) ?: "unknown"
                val distroVersion = pattern.version.toRegex().find(text)?.groupValues?.getOrNull(1) ?: ""
                Logger.info("Linux distribution according to $key: $distroName $distroVersion")
                return@lazy LinuxDistro(distroName, distroVersion)
            } catch (_: Throwable) {
                // Try other files
            }
        }
    }
    return@lazy UnknownLinuxDistro
}
