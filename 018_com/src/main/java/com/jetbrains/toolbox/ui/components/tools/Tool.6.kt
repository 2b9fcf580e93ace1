/*
 * Draws the status row for an installed tool during an ongoing operation, taking the title,
 * cancellable flag and progress from the view state and the cancel action from the caller. The
 * title is observed, so it updates while the row stays on screen.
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

// Renders the active status row of an installed tool: its title, an optional
// cancel link and a progress bar.
@Composable
private fun ToolActiveStatusRow(
  state: InstalledToolViewState.ToolActiveStatusRowViewState,
  onCancel: (() -> Unit)?,
) {
  val i18n = LocalI18n.current
  Column {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween
    ) {
      // Collected as Compose state, so each new title value recomposes the text.
      val title by state.title.collectAsState()
      // The weight gives the title the width left over after the link, which keeps the link at the
      // right edge.
      Text(
        text = title,
        modifier = Modifier.weight(1f),
        style = MaterialTheme.typography.body2
      )
      // Both conditions are needed: a null callback hides the link even when the state is
      // cancellable.
      if (state.isCancellable && onCancel != null) {
        Link(i18n.tr("Cancel"), modifier = Modifier.testTag("cancelProcessButton"), onClick = onCancel)
      }
    }
    // Clipping with half the default stroke width rounds the ends of a bar that is drawn at that
    // thickness.
    RenderProgress(state.progress, Modifier
      .padding(top = 0.5.unit, bottom = 0.25.unit)
      .fillMaxWidth()
      .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2)))
  }
}
