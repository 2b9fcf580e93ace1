/*
 * Renders the footer row of an installed tool that has an update: Update and Skip buttons,
 * replaced by an install progress indicator while work is running, plus an optional what's-new
 * link aligned to the right. One overload reads a data-model entry and starts update or skip work
 * on the application manager's coroutine scope. The other takes view state and a channel state,
 * and reports clicks through callbacks that carry a UI generator. In both, the buttons and the
 * progress indicator sit in one Box and fade on complementary conditions.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.UpdateButton
import com.jetbrains.toolbox.ui.components.WhatsNewInToolLink
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgress
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

/**
 * The row stays empty when the tool has no default update. Otherwise the buttons fade in while
 * tool.progress is null, and the progress indicator replaces them once progress is set.
 */
@Composable
fun ToolUpdateFooter(
  tool: ApplicationManagerModelLocalEntryModel,
  displayWhatsNewLink: Boolean = true,
  onSkipping: () -> Unit = { },
  onUpdating: () -> Unit = { },
) {
  // am is used as the coroutine scope for the click handlers, so updateTool and skipTool run in
  // launched coroutines rather than directly in the click callback.
  val am = LocalApplicationManager.current
  val i18n = LocalI18n.current
  val progress = tool.progress
  Row(
    modifier = Modifier.fillMaxWidth().height(3.5.unit),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Copying the update into a local val lets the compiler treat it as non-null after the check,
    // including at update.whatsNew below.
    val update = tool.defaultUpdate
    if (update != null) {
      Box(
        modifier = Modifier,
        contentAlignment = Alignment.TopStart
      ) {
        FastFadeInOut(progress == null) {
          Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
          ) {
            UpdateButton(update, {
              am.launch {
                updateTool(onUpdating, tool, am)
              }
            })
            Spacer(Modifier.width(1.unit))
            // Only tools that are not detected get a Skip button; a detected tool shows just the
            // Update button.
            if (!tool.isDetected) Button(i18n.tr("Skip"), {
              am.launch {
                skipTool(onSkipping, am, tool)
              }
            })
          }
        }
        FastFadeInOut(progress != null) {
          // The visibility flag is passed as an argument rather than tested in an if, so progress
          // is not narrowed here; let skips InstallProgress when progress is null.
          progress?.let { InstallProgress(it) }
        }
      }
      // weight(1f) gives this row the remaining width, and Arrangement.End pushes the link to the
      // right edge, 3 units away from the buttons.
      if (displayWhatsNewLink) {
        Row(
          modifier = Modifier.padding(start = 3.unit).weight(1f),
          horizontalArrangement = Arrangement.End,
          verticalAlignment = Alignment.Top
        ) {
          FastFadeInOut(update.whatsNew != null) {
            WhatsNewInToolLink(tool, FusEnums.UISource.TOOL_SETTINGS, compact = true)
          }
        }
      }
    }
  }
}

@Composable
fun ToolUpdateFooter(
  whatsNewInTool: InstalledToolViewState.WhatsNewInToolViewState,
  displayWhatsNewLink: Boolean,
  channelState: ChannelState,
  onSkip: (FusEnums.UIGenerator) -> Unit = { _ -> },
  onUpdate: (FusEnums.UIGenerator) -> Unit = { _ -> },
  onCancel: (FusEnums.UIGenerator) -> Unit = { _ -> },
) {
  val i18n = LocalI18n.current

  // Only Idle, Refreshing, ApplyingConfigurator and Uninstalling show the buttons. Every other
  // channel state falls to the else branch and shows progress.
  val displayProgress = when (channelState) {
    is ChannelState.Idle, is ChannelState.Refreshing, is ChannelState.ApplyingConfigurator, is ChannelState.Uninstalling -> false
    else -> true
  }

  Row(
    modifier = Modifier.fillMaxWidth().height(3.5.unit),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Box(
      modifier = Modifier,
      contentAlignment = Alignment.TopStart
    ) {
      FastFadeInOut(!displayProgress) {
        Row(
          modifier = Modifier,
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.Top
        ) {

          // remember keyed on onUpdate keeps the same click lambda across recompositions until the
          // caller passes a different callback.
          Button(i18n.tr("Update"), remember(onUpdate) { { onUpdateClick(onUpdate) } }, isImportant = true)
          Spacer(Modifier.width(1.unit))
          Button(i18n.tr("Skip"), remember(onSkip) { { onSkipClick(onSkip) } })
        }
      }
      FastFadeInOut(displayProgress) {
        // The tooltip follows the cursor, offset 8dp right and 8dp up, and onCancel is passed
        // through so the progress indicator can report cancellation.
        InstallProgress(channelState, TooltipPlacement.CursorPoint(offset = DpOffset(8.dp, -8.dp), alignment = Alignment.TopEnd), onCancel)
      }
    }
    if (displayWhatsNewLink) {
      Row(
        modifier = Modifier.padding(start = 3.unit).weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
      ) {
        // A null update hides the link the same way as a null whatsNew.
        FastFadeInOut(whatsNewInTool.update?.whatsNew != null) {
          WhatsNewInToolLink(whatsNewInTool, FusEnums.UISource.TOOL_SETTINGS, true, true)
        }
      }
    }
  }
}
