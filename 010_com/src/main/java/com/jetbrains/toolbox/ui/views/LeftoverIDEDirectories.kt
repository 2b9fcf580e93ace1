/*
 * Shows the leftover IDE directories from the view model's state flow, with a footer button that
 * deletes them all and confirmation dialogs for deleting one tool's directories or all of them.
 * Remembered local state holds the tool awaiting confirmation, whether delete-all is pending, and
 * the footer's last animation result. A confirmed dialog calls the model's clean method and then
 * clears its pending state; a cancelled one only clears it. Once the list is empty and the footer
 * has finished hiding, a centred message replaces the list.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import org.jetbrains.crystal.Dialog as GatewayAwareDialog
import com.jetbrains.toolbox.ui.components.layout.ScrollableColumn
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState.ToolWithInfo

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.tinylog.kotlin.Logger

@Composable
fun LeftoverIDEDirectories(model: LeftoverIDEDirectoriesViewModel) {
  val i18n = LocalI18n.current
  // A null state is read as no tools and no file manager name, so the screen falls back to the
  // empty layout.
  val state = model.state.collectAsState().value

  val leftoverTools = state?.tools ?: emptyList()
  val fileManagerName = state?.fileManagerName

  var confirmDeleteState by remember { mutableStateOf<ToolWithInfo?>(null) }
  var confirmDeleteAllState by remember { mutableStateOf(false) }
  // Starts as whether any tools exist. With no tools on first composition, the empty message shows
  // at once; otherwise it stays true until the footer reports that it is hidden.
  var footerAnimationResultState by remember { mutableStateOf(leftoverTools.isNotEmpty()) }

  // The "no directories" message is shown only once the footer has finished hiding
  val noItemsVisible by remember(leftoverTools.isEmpty(), footerAnimationResultState) {
    mutableStateOf(leftoverTools.isEmpty() && !footerAnimationResultState)
  }

  View(
    title = ViewTitle(trl("Leftover Directories")),
    showFooter = leftoverTools.isNotEmpty(),
    footer = {
      Button(i18n.tr("Delete all directories…"), {
        Logger.debug("Asking to confirm the deletion of all leftover IDE directories")
        // Only sets the flag. The delete-all dialog below appears on the next recomposition.
        confirmDeleteAllState = true
      }, primary = true)
    },
    onFooterAnimationCompleted = { visible ->
      footerAnimationResultState = visible
    },
    contentPadding = PaddingValues(0.unit),
    showBackButton = false,
  ) {

    if (noItemsVisible) {
      NoDirectoriesMessage()
      // Returning here also skips both dialogs, so a pending confirmation is not drawn while the
      // empty message shows.
      return@View
    }

    confirmDeleteState?.let { leftoverToolWithInfo ->
      val tool = leftoverToolWithInfo.tool
      // The plural form follows the tool's path count: 1 path uses the singular text and 3 use the
      // plural. The `{{tool}}` placeholder is filled by `tr` with the tool's full name.
      val title = i18n.trn(
        "Are you sure you want to delete {{tool}} leftover directory?",
        "Are you sure you want to delete {{tool}} leftover directories?",
        leftoverToolWithInfo.paths.size.toLong(),
      )

      GatewayAwareDialog(
        title = i18n.tr(title, "tool" to tool.fullName),
        actionButtonText = i18n.tr("Delete"),
        action = { eventGenerator ->
          Logger.info("Deleting leftover IDE directories ${leftoverToolWithInfo.paths.joinToString(", ")}")
          model.cleanLeftoverDirectories(tool, eventGenerator.toFusUIGenerator())
          confirmDeleteState = null
        },
        header = i18n.tr("Confirm Deletion"),
        cancelButtonText = i18n.tr("Cancel"),
        cancelAction = { eventGenerator ->
          Logger.debug("Canceled deletion of leftover IDE directories for ${tool.fullName}")
          confirmDeleteState = null
        },
      )
    }

    if (confirmDeleteAllState) {
      GatewayAwareDialog(
        title = i18n.tr("Are you sure you want to delete all leftover directories?"),
        actionButtonText = i18n.tr("Delete"),
        action = { eventGenerator ->
          val paths = leftoverTools.asSequence().flatMap { it.paths }.joinToString(", ")
          Logger.info("Deleting leftover IDE directories $paths")
          model.cleanAllLeftoverDirectories(eventGenerator.toFusUIGenerator())
          confirmDeleteAllState = false
        },
        header = i18n.tr("Confirm Deletion"),
        cancelButtonText = i18n.tr("Cancel"),
        cancelAction = { eventGenerator ->
          Logger.debug("Canceled deletion of all leftover IDE directories")
          confirmDeleteAllState = false
        },
      )
    }

    ScrollableColumn(
      Modifier.fillMaxSize(),
      contentPadding = PaddingValues(APP_HORIZONTAL_PADDING, DEFAULT_BLINKER_SIZE),
    ) {
      // Drawn after the dialogs within the same content, and receives the pending tool and the
      // file manager name from the state above.
      LeftoverToolsList(
        leftoverTools = leftoverTools,
        i18n = i18n,
        confirmDeleteState = confirmDeleteState,
        fileManagerName = fileManagerName,
        model = model,
      )
    }
  }
}

@Composable
private fun NoDirectoriesMessage(modifier: Modifier = Modifier) {
  val i18n = LocalI18n.current
  // Fills the whole content area so the text sits in its centre.
  Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Text(i18n.tr("No directories found"), style = MaterialTheme.typography.subtitle1)
  }
}
