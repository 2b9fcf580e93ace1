/*
 * Draws the content of a row: a translated "Clone" label, a small gap, and an expand icon turned
 * sideways.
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
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Expand

internal class ProjectsListSpaceCloneContent(
    private val i18n: I18n
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = i18n.tr("Clone"),
            style = MaterialTheme.typography.body2,
        )
        // Gap and icon sizes use the crystal unit scale: 0.55 for the spacer, 1.125 for the icon.
        Spacer(Modifier.size(0.55.unit))
        Icon(
            Icon.Expand,
            i18n.tr("Expand"),
            modifier = Modifier.rotate(90f).size(1.125.unit)
        )
    }
}
