/*
 * Fills a clone button's row with a translated label, a small gap and an expand icon turned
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
import org.jetbrains.crystal.icons.Icon as CrystalIcon
import org.jetbrains.crystal.icons.icon.Expand

private class SpaceCloneMenuContent(
  private val i18n: I18n,
) : @Composable RowScope.() -> Unit {
  @Composable
  override fun invoke(buttonScope: RowScope) {
    Text(i18n.tr("Clone"), style = MaterialTheme.typography.body2)
    // The gap and the icon size use the crystal geometry unit rather than dp.
    Spacer(Modifier.size(0.55.unit))
    // The icon is rotated 90 degrees from the glyph's own orientation, and the second argument is
    // the translated content description that accessibility tools read.
    Icon(CrystalIcon.Expand, i18n.tr("Expand"), Modifier.rotate(90f).size(1.125.unit))
  }
}
