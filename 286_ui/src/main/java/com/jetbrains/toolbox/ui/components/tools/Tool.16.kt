package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentColor
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.RenderProgress
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

/**
 * Shows the version line (with a download hint when no local copy exists), an optional notice,
 * then either the status or a configuring placeholder.
 */
@Composable
fun ToolDescriptionLayout(
  state: InstalledToolViewState.ToolDescriptionViewState,
  displayToolVersion: Boolean,
  opening: Boolean,
  displayConfigurationByEnterpriseStatus: Boolean,
  modifier: Modifier = Modifier,
  onCancelProgressRequest: () -> Unit,
) {
  val i18n = LocalI18n.current
  SpacedColumn(modifier = modifier) {
    if (displayToolVersion) {
      // A tool without a local copy gets downloaded first, so hint at that next to the version
      if (state.localCounterpartStatus.isMissing()) {
        TooltipArea(i18n.tr("Clicking on this tool will download it locally before opening")) {
          SpacedRow(0.5.unit) {
            Icon(GenericImageKeys.downloadLocally, tint = LocalContentColor.current)
            ToolVersion(state, opening)
          }
        }
      } else {
        ToolVersion(state, opening)
      }
    }
    state.notice?.let { ToolNotice(it) }
    val status = state.status
    // A real status always wins; the configuring placeholder shows only while no status exists.
    if (status != null) {
      ToolStatus(status, onCancelProgressRequest)
    } else if (displayConfigurationByEnterpriseStatus) {
      Text(i18n.tr("Configuring\u2026"))
    }
  }
}

/**
 * Lays out title and cancel action, adding a full-width progress bar only when progress is known.
 */
@Composable
private fun ToolStatus(
  state: InstalledToolViewState.ToolStatusViewState,
  onCancel: () -> Unit,
) {
  val measured: ActionProgressViewModel? = state.progress
  // Without progress the title and the cancel action just flow side by side
  if (measured == null) {
    ItemContentFlow {
      StatusTitle(state)
      StatusCancel(state, onCancel)
    }
    return
  }
  SpacedColumn(0.5.unit) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      // The weighted title takes whatever width the cancel action leaves, and a single line keeps
      // the row height fixed above the bar.
      StatusTitle(state, modifier = Modifier.weight(1f), singleLine = true)
      StatusCancel(state, onCancel)
    }
    RenderProgress(
      progress = measured,
      modifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
        .testTag("toolStatusProgressBar"),
    )
  }
}
