/*
 * Builds a lambda with the same layout as the other progress notification content, this time for
 * log collection: a title row with Cancel, a rounded full-width bar, then a secondary line. That
 * line is taken from an observed State for the running action, so it can change while the item
 * stays the same.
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
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewState

import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The State is read inside the returned lambda, not here, so the composition that runs the lambda
 * subscribes to it and redraws the secondary line when its value changes.
 */
internal fun LogCollectionProgressMessageContent(
  item: NotificationManagerImpl.LogCollectionNotification.ProgressItem,
  i18n: I18n,
  onCancel: () -> Unit,
  actionProgressTitleDelegate: State<ActionProgressViewState?>
): @Composable ColumnScope.() -> Unit = {
  Row {
    // The item title serves as the heading and also as the secondary-line fallback, so with a null
    // action state the same text shows twice.
    Text(item.title, Modifier.weight(1f), style = MaterialTheme.typography.h3)
    Link(i18n.tr("Cancel"), onClick = onCancel)
  }
  val indicatorModifier = Modifier
    .padding(top = 0.5.unit, bottom = 0.25.unit)
    .fillMaxWidth()
    .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
  RenderProgress(item.progress, indicatorModifier)
  // Prefer the title of the running action, fall back to the item title
  val state = actionProgressTitleDelegate.value
  val title = state?.title ?: item.title
  Text(
    title,
    color = CrystalPalette.General.secondaryText.current,
    style = MaterialTheme.typography.body2
  )
}
