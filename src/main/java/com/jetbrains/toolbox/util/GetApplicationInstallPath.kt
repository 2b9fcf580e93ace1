package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.settings.SelfSettings
import okio.Path
import okio.Path.Companion.toPath

/** The directory tools are installed in: the settings' install location, else the user's default. */
fun getApplicationInstallPath(settings: SelfSettings): Path {
    val location = settings.install_location
    return when {
        location.isNullOrEmpty() -> StandardPaths.userInstallPath
        // Only a leading "~" is expanded, so "~/Apps" becomes the home path followed by "/Apps".
        location.startsWith("~") -> "${StandardPaths.home}${location.substring(1)}".toPath()
        else -> location.toPath()
    }
}
