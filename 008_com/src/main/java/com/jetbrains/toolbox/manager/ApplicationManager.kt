/*
 * Resolves the application install path from self settings and offers helpers that replace the
 * internal or advanced section of the settings state through a caller-supplied transform.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.settings.AdvancedSettings
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.update
import okio.Path
import okio.toPath

fun SelfSettings.getApplicationInstallPath(
    os : OS.Type = OS.type
): Path {
    val location = install_location
    return when {
        location.isNullOrEmpty() -> StandardPaths.userInstallPath
        // Only the leading tilde is dropped, so "~/Apps" becomes home plus "/Apps", while "~Apps"
        // would join with no separator.
        location.startsWith("~") -> "${StandardPaths.home}${location.substring(1)}".toPath()
        else -> location.toPath()
    }
}

fun SettingsManager.updateInternalSettings(
    transform: (InternalSettings) -> InternalSettings
) {
    // update retries if another writer changes settings meanwhile, so transform may run more than
    // once.
    settings.update { it.copy(internal = transform(it.internal)) }
}

fun SettingsManager.updateAdvancedSettings(
    transform: (AdvancedSettings) -> AdvancedSettings
) {
    settings.update { it.copy(advanced = transform(it.advanced)) }
}
