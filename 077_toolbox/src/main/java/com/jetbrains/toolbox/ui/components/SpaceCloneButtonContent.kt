/*
 * Builds the row content of a Clone button: a translated Clone label in body2 style, a small
 * spacer, then an expand icon.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon as CrystalIcon
import org.jetbrains.crystal.icons.icon.Expand

private class SpaceCloneButtonContent(private val i18n: I18n) : @Composable RowScope.() -> kotlin.Unit {

    @Composable
    override operator fun invoke(scope: RowScope) {
        Text(i18n.tr("Clone"), style = MaterialTheme.typography.body2)
        Spacer(Modifier.size(0.55.unit))
        // The Expand glyph is turned a quarter turn clockwise and sized to 1.125 units, and its
        // content description is also translated.
        Icon(
            CrystalIcon.Expand,
            contentDescription = i18n.tr("Expand"),
            Modifier.rotate(90F).size(1.125.unit)
        )
    }

}
