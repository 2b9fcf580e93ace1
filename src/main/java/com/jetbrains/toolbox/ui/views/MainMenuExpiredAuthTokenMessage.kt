/*
 * Shows the expired-token notice as a yellow warning icon followed by translated text; as a
 * RowScope extension it can only be called inside a Row, which lays them side by side.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.platform.images.assets.vector.warning

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun RowScope.MainMenuExpiredAuthTokenMessage(i18n: I18n) {
    Icon(warning, tint = CrystalPalette.Statuses.yellow.current)
    // The two literals are joined before tr, so the whole sentence is one translation key.
    Text(
        i18n.tr("The authorization token provided by your company has expired. " +
                "Please contact your administrator to resolve the issue."))
}
