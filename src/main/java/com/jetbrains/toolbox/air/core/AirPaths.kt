/*
 * Builds per-user directories for logs, caches and configuration by choosing a base location for
 * the current OS and then appending a fixed application subfolder.
 */
package com.jetbrains.toolbox.air.core

import com.jetbrains.app.os.Os
import okio.Path
import okio.Path.Companion.toPath

fun airLogDir(): Path = platformPath("Logs", "LOCALAPPDATA", "", "XDG_CACHE_HOME", ".cache", "").let {
    // Mac logs live directly under Library/Logs, but on Windows and Linux logs share the cache
    // base, so a log subfolder keeps them apart from caches.
    if (Os.isMac) it else it / "log"
}

fun airCachesDir(): Path = platformPath("Caches", "LOCALAPPDATA", "", "XDG_CACHE_HOME", ".cache", "")

fun airConfigDirectoryPath(): Path = platformPath("Application Support", "APPDATA", "", "XDG_CONFIG_HOME", ".config", "")

private fun platformPath(macDir: String, winVar: String, winSub: String, xdgVar: String, xdgDfl: String, xdgSub: String): Path {
    val userHome = System.getProperty("user.home")
    return when (Os.current) {
        Os.Mac -> "$userHome/Library/$macDir/JetBrains/Air"

        Os.Windows -> {
            buildString {
                // An unset or empty variable falls back to AppData\Local when the variable name
                // starts with LOCAL, and to AppData\Roaming otherwise.
                append(System.getenv(winVar)?.takeIf(String::isNotEmpty) ?: "$userHome\\AppData\\${if (winVar.startsWith("LOCAL")) "Local" else "Roaming"}")
                append("\\JetBrains\\Air")
                if (winSub.isNotEmpty()) append('\\').append(winSub)
            }
        }

        Os.Linux -> {
            buildString {
                append(System.getenv(xdgVar)?.takeIf(String::isNotEmpty) ?: "$userHome/$xdgDfl")
                append("/JetBrains/Air")
                if (xdgSub.isNotEmpty()) append('/').append(xdgSub)
            }
        }
    }.toPath()
}
