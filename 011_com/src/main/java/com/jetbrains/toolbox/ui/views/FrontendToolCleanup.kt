/*
 * Shows the front-end tools from the view model's state flow as a scrolling list, and lets the
 * user delete one tool or all of them after a confirmation dialog. The list receives a shared
 * state holder and requests a single deletion by putting a tool into it. The footer button raises
 * the delete-all flag. Each dialog calls the model, then clears its own state so the dialog
 * closes. The empty message waits until the footer's hide animation reports back, so it never
 * appears while the footer is still visible.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.jetbrains.crystal.layout.ScrollableColumn
import org.tinylog.kotlin.Logger

@Composable
fun FrontendToolCleanup(model: FrontendToolCleanupViewModel) {
  val i18n = LocalI18n.current
  val state = model.state.collectAsState()
  val tools = state.value.tools

  // Holds the tool waiting for single-delete confirmation, and null means no dialog.
  // frontendToolList receives this holder and sets it when a tool's delete action is chosen.
  val confirmToolsDeletionState = remember { mutableStateOf<FrontendToolCleanupViewState.FrontendTool?>(null) }
  // True while the delete-all confirmation dialog is open. The footer button sets it and both
  // dialog buttons reset it.
  val confirmToolDeletionState = remember { mutableStateOf(false) }
  // The initial value is computed only once. After that, only IslandView's footer animation
  // callback changes it.
  val footerAnimationResultState = remember { mutableStateOf(!tools.isEmpty()) }
  // The empty message is shown only once the footer is no longer displayed
  val noFrontendToolsState = remember(tools.isEmpty(), footerAnimationResultState.value) {
    // Because both inputs are keys, this is recomputed whenever either changes. For example, when
    // the list becomes empty while the footer still reports true, the result is false, and it
    // turns true only after the callback sets the footer result to false.
    mutableStateOf(tools.isEmpty() && !footerAnimationResultState.value)
  }

  IslandView(
    title = ViewTitle(trl("Front-End Tools Cleanup")),
    footer = {
      Button(
        text = i18n.tr("Delete all Front-End Tools…"),
        isDefault = true
      ) {
        Logger.debug("Asking to confirm the deletion of all Front-End Tools")
        confirmToolDeletionState.value = true
      }
    },
    showFooter = !tools.isEmpty(),
    setResultForFooterAnimation = {
      footerAnimationResultState.value = it
    }
  ) {
    if (noFrontendToolsState.value) {
      NoFrontendToolsMessage()
    } else {
      // The tool is read into a local so the dialog callbacks capture a non-null value.
      val toolsDeletion = confirmToolsDeletionState.value
      if (toolsDeletion != null) {
        Dialog(
          primaryButtonText = i18n.tr("Delete"),
          onPrimaryButtonClicked = { ctx ->
            Logger.info("Deleting Front-End Tool ${toolsDeletion.nameWithVersion}")
            model.deleteFrontendTool(toolsDeletion, ctx.toFusUIGenerator())
            confirmToolsDeletionState.value = null
          },
          secondaryButtonText = i18n.tr("Cancel"),
          onSecondaryButtonClicked = {
            Logger.debug("Canceled deletion of Front-End Tool ${toolsDeletion.nameWithVersion}")
            confirmToolsDeletionState.value = null
          }
        ) {
          deleteDialogContent(i18n, toolsDeletion)
        }
      }

      if (confirmToolDeletionState.value) {
        // The names logged on confirm come from the tools list captured in the composition that
        // built this dialog.
        Dialog(
          primaryButtonText = i18n.tr("Delete"),
          onPrimaryButtonClicked = {
            val joinToString = tools.asSequence().map { it.nameWithVersion }.joinToString(", ")
            Logger.info("Deleting following Front-End Tools $joinToString")
            model.deleteAllFrontendTools(it.toFusUIGenerator())
            confirmToolDeletionState.value = false
          },
          secondaryButtonText = i18n.tr("Cancel"),
          onSecondaryButtonClicked = {
            Logger.debug("Canceled deletion of all Front-End Tools")
            confirmToolDeletionState.value = false
          }
        ) {
          deleteAllDialogContent(i18n)
        }
      }
      // The horizontal padding is the app's standard inset, and the vertical padding is the
      // blinker size.
      val padding = PaddingValues(APP_HORIZONTAL_PADDING, DEFAULT_BLINKER_SIZE)
      ScrollableColumn(Modifier.fillMaxSize(), contentPadding = padding) {
        frontendToolList(tools, i18n, confirmToolsDeletionState)
      }
    }
  }
}

/**
 * Centres a secondary-text notice in all the space it is given.
 */
@Composable
private fun NoFrontendToolsMessage(
  modifier: Modifier = Modifier
) {
  val i18n = LocalI18n.current
  Box(
    modifier = modifier.fillMaxSize(),
    contentAlignment = Alignment.Center
  ) {
    SecondaryText(text = i18n.tr("No Front-End Tools found"))
  }
}
