/*
 * Draws a tool's status line, but only after rememberDelayElapsed(state) returns true. The kind of
 * state.progress picks the layout. With no progress or a badge, the title, a "Cancelling..." note
 * and the cancel link sit in one flow. With indeterminate or measured progress, an icon, title and
 * cancel link share a row inside a progress tooltip, and a thin bar or the cancelling note goes
 * underneath.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ProgressDetailsTooltipArea
import com.jetbrains.toolbox.ui.components.layout.ItemContentColumn
import com.jetbrains.toolbox.ui.components.layout.ItemContentFlow
import com.jetbrains.toolbox.ui.components.layout.ItemContentRow
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolStatusViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolStatusViewState.ProgressIndication
import org.jetbrains.crystal.Link

// This file shows part of the tool UI: the tool status, its title, the cancel link and the
// delay that decides when progress is shown.
@Composable
private fun ToolStatus(state: ToolStatusViewState, onCancel: () -> Unit) {
  // Returning early draws nothing at all until the delay check passes.
  if (!rememberDelayElapsed(state)) {
    return
  }

  when (state.progress) {
    ProgressIndication.None, ProgressIndication.IconBadge -> {
      ItemContentFlow {
        StatusTitle(state, modifier = Modifier.weight(1f, fill = false))
        // AnimatedVisibility animates the note in and out whenever isCancelled changes; weight
        // with fill = false lets it shrink but never stretch.
        AnimatedVisibility(state.isCancelled) {
          Text(LocalI18n.current.tr("Cancelling..."), softWrap = false, modifier = Modifier.weight(1f, fill = false))
        }
        StatusCancel(state, onCancel)
      }
    }

    ProgressIndication.Indeterminate, is ProgressIndication.Measured -> {
      // Indeterminate yields null here, so the tooltip gets no measured data and no bar is drawn
      // below the row.
      val measuredProgress = (state.progress as? ProgressIndication.Measured)?.progress
      ProgressDetailsTooltipArea(measuredProgress) {
        ItemContentColumn {
          ItemContentRow {
            Icon(InternalBasePainter.painter)
            StatusTitle(state, modifier = Modifier.weight(1f, fill = false).padding(start = 5.dp), singleLine = true)
            StatusCancel(state, onCancel)
          }
          // The cancelling note takes the bar's place, so a cancelled tool shows no progress bar.
          if (state.isCancelled) {
            Text(LocalI18n.current.tr("Cancelling..."), modifier = Modifier.padding(start = 17.dp), softWrap = false, overflow = TextOverflow.Ellipsis, style = secondaryTextStyle, maxLines = 1)
          }
          else if (measuredProgress != null) {
            with(LocalDensity.current) {
              Box(Modifier.fillMaxWidth().height(2.dp).padding(horizontal = 3.dp, vertical = 2.dp)) {
                measuredProgress.let { progress ->
                  val totalSize = progress.totalSize
                  val exactAmount = progress.amount
                  // isDone needs a known total equal to the amount; a null total is never done.
                  val isDone = totalSize != null  && totalSize == exactAmount
                  if (totalSize != null && exactAmount != null) {
                    // A finished transfer shows the moving indeterminate bar instead of a full
                    // one.
                    if (isDone) {
                      LinearProgressIndicator(modifier = Modifier.fillMaxSize())
                    } else {
                      // The fraction is amount over total, for example 50 of 200 gives 0.25.
                      LinearProgressIndicator(
                        progress = exactAmount.value / totalSize.value,
                        Modifier.fillMaxSize(),
                      )
                    }
                  } else {
                    // If either the total or the amount is unknown, the bar falls back to the
                    // indeterminate animation.
                    LinearProgressIndicator(Modifier.fillMaxSize())
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}
