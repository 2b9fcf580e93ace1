/*
 * Builds, without composing, a lambda that draws one progress notification inside a Column: a
 * header row ending in a translated Cancel link, a full-width bar clipped to a corner radius of
 * half the indicator stroke width so its ends are round, and the item's title in secondary text.
 * The item, i18n and onCancel are captured when the lambda is built.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.NotificationManagerImpl

import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

internal fun CwmProgressMessageContent(
  item: NotificationManagerImpl.CWMNotification.ProgressItem,
  i18n: I18n,
  onCancel: () -> Unit
): @Composable ColumnScope.() -> Unit = {
  Row {
    // Weight 1f gives the header all the width the link leaves, which keeps Cancel at the right
    // edge.
    Text(item.header, Modifier.weight(1f), style = MaterialTheme.typography.h3)
    Link(i18n.tr("Cancel"), onClick = onCancel)
  }
  val indicatorModifier = Modifier
    .padding(top = 0.5.unit, bottom = 0.25.unit)
    .fillMaxWidth()
    .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
  RenderProgress(item.progress, indicatorModifier)
  Text(
    item.title,
    color = CrystalPalette.General.secondaryText.current,
    style = MaterialTheme.typography.body2
  )
}
