/*
 * Holds one parameterless composable for the plugins section that just renders LockedSettingText.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$PluginsSectionKt` {
    internal val `lambda$2051781300`: @Composable () -> Unit = {
        LockedSettingText()
    }
}
