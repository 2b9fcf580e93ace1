/*
 * Shows the translated removing message as secondary text; as a row-scope extension it can only be
 * called inside a row's content.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.SecondaryText

@Composable
internal fun RowScope.RemovingText(
    i18n: I18n
) {
	SecondaryText(text = i18n.tr("Removing…"))
}
