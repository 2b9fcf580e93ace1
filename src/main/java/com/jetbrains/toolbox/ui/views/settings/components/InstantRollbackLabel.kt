/*
 * Shows the translated label for the instant rollback setting, applying the modifier the caller
 * passes for the label.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import name.kropp.kotlinx.gettext.I18n

@Composable
private fun InstantRollbackLabel(
    labelModifier: Modifier,
    i18n: I18n
) {
	Text(
		text = i18n.tr("Keep previous versions of tools to enable instant rollback"),
		modifier = labelModifier
	)
}
