/*
 * Expands environment-variable references in path strings and detects the Linux distribution.
 * String.expanded resolves each match through resolveEnvironmentVariable, which falls back to XDG
 * defaults and finally leaves the text as it was. linuxOsReleaseInfo parses release files once,
 * lazily.
 */
@file:JvmName("OSKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.platform.OS as CommonOS
import java.io.File
import kotlin.io.readText
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * The %VAR% pass runs before the $VAR/$VAR$ pass, so a substituted value containing $NAME is
 * expanded again. For example, "$HOME/x" on Windows becomes the USERPROFILE path plus "/x".
 */
val String.expanded : Path
    get() = this
        .replace("%([A-Za-z0-9_]+)%".toRegex()) { matchResult -> resolveEnvironmentVariable(matchResult.groupValues[1], matchResult.value) }
        .replace("\\$([A-Za-z0-9_]+)\\$?".toRegex()) { matchResult -> resolveEnvironmentVariable(matchResult.groupValues[1], matchResult.value) }
        .toPath()

private fun resolveEnvironmentVariable(envVar: String, unresolvedValue: String): String {
    // On Windows HOME always maps to USERPROFILE, even when HOME itself is set.
    if (CommonOS.isWindows() && envVar == "HOME"){
        return System.getenv("USERPROFILE")
    }

    return System.getenv(envVar) ?: defaultEnvironmentVariableValue(envVar) ?: unresolvedValue
}

private fun defaultEnvironmentVariableValue(envVar: String) = when (envVar) {
    "XDG_CACHE_HOME" -> StandardPaths.home.resolve(".cache").toString()
    "XDG_DATA_HOME" -> StandardPaths.home.resolve(".local").resolve("share").toString()
    "XDG_CONFIG_HOME" -> StandardPaths.home.resolve(".config").toString()
    else -> null
}

val unknownLinuxDistro = LinuxDistro("unknown", "")

val linuxOsReleaseInfo: LinuxDistro by lazy {
    assertNotMainThread("java.io.File.exists()")

    // Files are tried in insertion order. The first that exists and reads decides, even if its
    // patterns match nothing, which gives name "unknown" and an empty version, while a read
    // failure moves on. These LinuxDistro values hold regex patterns, not results.
    mapOf(
        "/etc/os-release" to LinuxDistro("NAME=\"([^\"]*)\"","VERSION_ID=\"((\\d+\\.?)*\\d+)\""),
        "/usr/lib/os-release" to LinuxDistro("NAME=\"([^\"]*)\"","VERSION_ID=\"((\\d+\\.?)*\\d+)\""),
        "/etc/lsb-release" to LinuxDistro("DISTRIB_ID=\"([^\"]*)\"","DISTRIB_RELEASE=\"((\\d+\\.?)*\\d+)\"")
    ).forEach { (filename, regex) ->
        with(File(filename)) {
            if (exists()) {
                try {
                    val contents = readText()
                    val name = regex.name.toRegex().find(contents)?.groupValues?.elementAtOrNull(1) ?: "unknown"
                    val version = regex.version.toRegex().find(contents)?.groupValues?.elementAtOrNull(1) ?: ""
                    Logger.info("Linux distribution according to $filename: $name $version")
                    return@lazy LinuxDistro(name, version)
                } catch (o_O: Throwable) {
                    //ignore
                }
            }
        }
    }
    unknownLinuxDistro
}
