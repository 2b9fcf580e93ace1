/*
 * Copies settings with a new tools directory, storing null when the directory equals either
 * standard install location.
 */
@file:JvmName("SettingsManagerKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.SelfSettings

fun SelfSettings.withNewInstallDirectoryForTools(directory: String): SelfSettings {
    val defaultDirectories = setOf(StandardPaths.appLocalDataLocation, StandardPaths.userInstallPath.toString())
    return copy(
        toolsPath = directory.takeIf { it !in defaultDirectories }
    )
}
