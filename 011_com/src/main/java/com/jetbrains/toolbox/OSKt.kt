/*
 * Top-level helpers for expanding environment variable references in path strings and for lazily
 * detecting the Linux distribution from release files. Expansion looks names up in the process
 * environment, falls back to XDG defaults under the home directory, and leaves a reference
 * unchanged when neither applies. Distro detection reads the first existing release file, matching
 * line patterns for the id and version.
 */
@file:JvmName("OSKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.platform.OS as CommonOS
import java.io.File
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

private fun resolveEnvironmentVariable(name: String, originalValue: String): String {
    // On Windows, HOME is taken from USERPROFILE rather than from a HOME variable.
    if (CommonOS.isWindows && name == "HOME") return System.getenv("USERPROFILE")
    // Lookup order is the real environment, then an XDG default, then the original text such as
    // "%FOO%", so unknown references survive unchanged.
    return System.getenv(name) ?: defaultEnvironmentVariableValue(name) ?: originalValue
}

private fun defaultEnvironmentVariableValue(name: String): String? {
    return when (name) {
        "XDG_CACHE_HOME" -> StandardPaths.getHome().resolve(".cache").toString()
        "XDG_DATA_HOME" -> StandardPaths.getHome().resolve(".local").resolve("share").toString()
        "XDG_CONFIG_HOME" -> StandardPaths.getHome().resolve(".config").toString()
        else -> null
    }
}

val unknownLinuxDistro = LinuxDistro("unknown", "")

val linuxOsReleaseInfo: LinuxDistro by lazy {
    assertNotMainThread("java.io.File.exists()")
    // Here the LinuxDistro fields hold regex patterns, not values; files are tried in order and
    // the first existing, readable one decides even if nothing matches, giving name "unknown" and
    // an empty version.
    for ((filename, regex) in listOf(
        "/etc/os-release" to LinuxDistro(
            name = "^ID=\"?([^\"]*)\"?",
            version = "^VERSION_ID=\"?((\\d+\\.?)*\\d+)\"?"
        ),
        "/usr/lib/os-release" to LinuxDistro(
            name = "^ID=\"?([^\"]*)\"?",
            version = "^VERSION_ID=\"?((\\d+\\.?)*\\d+)\"?"
        ),
        "/etc/lsb-release" to LinuxDistro(
            name = "^DISTRIB_ID=\"?([^\"]*)\"?",
            version = "^DISTRIB_RELEASE=\"?((\\d+\\.?)*\\d+)\"?"
        ),
    )) {
        val file = File(filename)
        if (!file.exists()) continue
        try {
            val lines = file.readLines()
            val name = lines.firstNotNullOfOrNull { tryFindMatch(it, regex.name) } ?: "unknown"
            // The version pattern keeps only dotted digits, e.g. VERSION_ID="22.04" yields
            // "22.04".
            val version = lines.firstNotNullOfOrNull { tryFindMatch(it, regex.version) } ?: ""
            Logger.info("Linux distribution according to $filename: $name $version")
            return@lazy LinuxDistro(name, version)
        } catch (_: Exception) { }
    }
    unknownLinuxDistro
}

private fun tryFindMatch(line: String, regex: String): String? {
    // Returns capture group 1 of the first match, or null when the line does not match.
    return Regex(regex).find(line)?.groupValues?.getOrNull(1)
}

val String.expanded: Path
    get() {
        // Windows-style %NAME% is replaced first, then $NAME with an optional closing $; e.g.
        // "$XDG_CACHE_HOME/app" becomes "<home>/.cache/app" when the variable is unset.
        return replace(Regex("%([A-Za-z0-9_]+)%")) {
            resolveEnvironmentVariable(it.groupValues[1], it.value)
        }.replace(Regex("\\$([A-Za-z0-9_]+)\\$?")) {
            resolveEnvironmentVariable(it.groupValues[1], it.value)
        }.toPath()
    }
