/*
 * Holds one parameterless composable for the tools section that just renders LockedSettingText.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ToolsSectionKt` {
    internal val lockedSettingText: @Composable () -> Unit = {
        LockedSettingText()
    }
}
