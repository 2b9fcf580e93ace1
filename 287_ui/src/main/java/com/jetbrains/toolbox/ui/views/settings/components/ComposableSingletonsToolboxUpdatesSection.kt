/*
 * Holds one parameterless composable for the Toolbox updates section that just renders
 * LockedSettingText.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ToolboxUpdatesSectionKt` {
    internal val `lambda$2099136843`: @Composable () -> Unit = {
        LockedSettingText()
    }
}
