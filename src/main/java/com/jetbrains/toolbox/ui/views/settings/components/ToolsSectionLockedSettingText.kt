/*
 * Composable for the tools section that renders LockedSettingText with no arguments.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable

@Composable
internal fun ToolsSectionLockedSettingText() {
    LockedSettingText()
}
