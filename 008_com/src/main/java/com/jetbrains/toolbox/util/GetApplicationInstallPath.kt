package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.settings.SelfSettings
import okio.Path
import okio.Path.Companion.toPath

/**
 * Where tools are installed: the location chosen in the settings, else the user's default install path.
 */
fun getApplicationInstallPath(settings: SelfSettings): Path {
    val location = settings.install_location
    return when {
        location.isNullOrEmpty() -> StandardPaths.userInstallPath
        // Only a leading "~" is expanded, so "~/Apps" becomes the home path followed by "/Apps".
        location.startsWith("~") -> "${StandardPaths.home}${location.substring(1)}".toPath()
        else -> location.toPath()
    }
}
