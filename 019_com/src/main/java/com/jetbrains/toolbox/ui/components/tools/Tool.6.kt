/*
 * Shows an installed tool's running task as a title that follows the state's observable title, an
 * optional cancel link, and a full-width progress bar.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.RenderProgress
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit

// Active-status row of an installed tool: a title, an optional cancel link and a progress bar.
@Composable
private fun ToolActiveStatusRow(state: InstalledToolViewState.ToolActiveStatusRowViewState, onCancel: (() -> Unit)?) {
  val i18n = LocalI18n.current
  Column {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
      // collectAsState subscribes this composable, so each new title redraws the text without the
      // caller passing it again.
      val title by state.title.collectAsState()
      // weight(1f) gives the title the leftover width, keeping the link at the row's right end.
      Text(
        text = title,
        style = MaterialTheme.typography.body2,
        modifier = Modifier.weight(1f)
      )
      // The link shows only when the state allows cancelling and a handler was supplied.
      if (state.isCancellable && onCancel != null) {
        Link(text = i18n.tr("Cancel"), modifier = Modifier.testTag("cancelProcessButton"), onClick = onCancel)
      }
    }

    // Clipping after padding rounds only the bar itself; a radius of half the stroke width makes
    // its ends semicircular.
    val indicatorModifier = Modifier
      .padding(top = 0.5.unit, bottom = 0.25.unit)
      .fillMaxWidth()
      .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
    RenderProgress(state.progress, indicatorModifier)
  }
}
