/*
 * Holds one parameterless composable for the privacy section that just renders LockedSettingText.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$PrivacySectionKt` {
    internal val `lambda$_674223099`: @Composable () -> Unit = {
        LockedSettingText()
    }
}
