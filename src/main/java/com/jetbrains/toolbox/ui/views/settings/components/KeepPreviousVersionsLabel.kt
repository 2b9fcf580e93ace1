/*
 * Renders the translated label for the keep-previous-versions setting as plain text.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import name.kropp.kotlinx.gettext.I18n

@Composable
fun KeepPreviousVersionsLabel(i18n: I18n, labelModifier: Modifier) {
    // The caller's labelModifier is applied unchanged, so layout stays with the caller.
    Text(
        modifier = labelModifier,
        text = i18n.tr("Keep previous versions of tools to enable instant rollback"),
    )
}
