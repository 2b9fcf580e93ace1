/*
 * Displays the translated restriction notice as plain Text, applying the caller's modifier, which
 * defaults to an empty Modifier.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n

/**
 * Shows the label "Changes are restricted by the organization"
 */
@Composable
internal fun LockedSettingText(modifier: Modifier = Modifier) {
    val message = LocalI18n.current.tr("Changes are restricted by the organization")
    Text(text = message, modifier = modifier)
}
