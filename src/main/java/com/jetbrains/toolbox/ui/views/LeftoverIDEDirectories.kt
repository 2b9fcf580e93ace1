/*
 * Shows the leftover directories of each tool from the view model's state and lets the user delete
 * them per tool or all at once, each behind a confirmation dialog. The collected state drives
 * everything: null shows a loading view, otherwise the tool list feeds the footer, the placeholder
 * and the rows. Two remembered values record which confirmation dialog is open, and each dialog
 * calls the model and then clears its value. The footer's animation result is fed back so the
 * empty placeholder appears only after the footer has finished hiding.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.humanizedRelativeTime
import kotlinx.datetime.toDeprecatedInstant
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState
import kotlinx.datetime.Instant
import okio.Path.Companion.toPath
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.tinylog.kotlin.Logger

@Composable
fun LeftoverIDEDirectories(model: LeftoverIDEDirectoriesViewModel) {
  val i18n = LocalI18n.current
  // collectAsState recomposes this function each time the model's state flow emits a new value.
  val viewState by model.state.collectAsState()

  // A null state means nothing has been loaded yet, so only the loading view is drawn and the rest
  // of the function does not run.
  if (viewState == null) {
    LoadingContentsView(trl("Leftover Directories"))
    return
  }

  // A delegated property is not smart-cast by the null check above, so the safe call and
  // empty-list fallback are still needed.
  val tools = viewState?.tools ?: emptyList()
  // When this is null, paths are shown as plain text with no tooltip or click action.
  val fileManagerName = viewState?.fileManagerName

  // Holds the tool whose per-tool dialog is open; null means no such dialog is shown.
  var confirmDeleteState: LeftoverIDEDirectoriesViewState.ToolWithInfo? by remember {
    mutableStateOf(null)
  }
  // True while the delete-all dialog is shown.
  var confirmDeleteAllState: Boolean by remember { mutableStateOf(false) }

  // Starts equal to whether the footer starts visible and afterwards takes the visibility reported
  // when each footer animation ends.
  var footerAnimationResultState by remember { mutableStateOf(tools.isNotEmpty()) }
  // The empty placeholder waits until the footer has reported it is no longer visible
  val noDirectoriesVisible by remember(tools.isEmpty(), footerAnimationResultState) {
    // For example, when the last tool disappears while the footer is still shown, this stays
    // false; once the footer animation reports false, it becomes true.
    mutableStateOf(tools.isEmpty() && footerAnimationResultState.not())
  }

  IslandView(
    viewTitle = ViewTitle(trl("Leftover Directories")),
    footerVisible = tools.isNotEmpty(),
    footerContent = {
      Button(
        i18n.tr("Delete all directories…"),
        primary = true,
        onClick = {
          Logger.debug("Asking to confirm the deletion of all leftover IDE directories")
          confirmDeleteAllState = true
        }
      )
    },
    onFooterAnimationEnd = { visible ->
      footerAnimationResultState = visible
    }
  ) {
    // Returning here also skips both dialogs and the scrollable list.
    if (noDirectoriesVisible) {
      NoContent(i18n.tr("No directories found"))
      return@IslandView
    }

    confirmDeleteState?.let { toolWithInfo ->
      val tool = toolWithInfo.tool

      Dialog(
        primaryButton = i18n.tr("Delete"),
        onPrimaryAction = {
          Logger.info("Deleting leftover IDE directories ${toolWithInfo.paths.joinToString(", ")}")
          model.cleanLeftoverDirectories(
            tool,
            it.toFusUIGenerator()
          )
          confirmDeleteState = null
        },
        dismissButton = i18n.tr("Cancel"),
        onDismissAction = {
          Logger.debug("Canceled deletion of leftover IDE directories for ${tool.fullName}")
          confirmDeleteState = null
        },
      ) {
        // The count selects the plural form: 1 gives the "directory" text, while 3 gives the
        // "directories" text. The outer tr then fills in {{tool}}.
        val count = toolWithInfo.paths.size

        Text(
          i18n.tr(
            i18n.trn(
              "Are you sure you want to delete {{tool}} leftover directory?",
              "Are you sure you want to delete {{tool}} leftover directories?",
              count.toLong()
            ),
            "tool" to tool.fullName
          )
        )
      }
    }

    if (confirmDeleteAllState) {
      Dialog(
        primaryButton = i18n.tr("Delete"),
        onPrimaryAction = {
          val allDirectories = tools.asSequence().flatMap { it.paths }.joinToString(", ")
          Logger.info("Deleting leftover IDE directories $allDirectories")
          model.cleanAllLeftoverDirectories(it.toFusUIGenerator())
          confirmDeleteAllState = false
        },
        dismissButton = i18n.tr("Cancel"),
        onDismissAction = {
          Logger.debug("Canceled deletion of all leftover IDE directories")
          confirmDeleteAllState = false
        },
      ) {
        Text(
          i18n.tr("Are you sure you want to delete all leftover directories?")
        )
      }
    }

    ScrollableColumn(
      Modifier.fillMaxSize(),
      contentPadding = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = DEFAULT_BLINKER_SIZE)
    ) {
      VerticalZebra(
        spacing = 2.unit,
        modifier = Modifier.fillMaxWidth()
      ) {
        // Each tool gets a header row with its name, size, date and delete button, followed by its
        // own list of paths.
        for (toolWithInfo in tools) {
          Column {
            Row(modifier = Modifier.fillMaxWidth()) {
              // weight(1f) gives the text all width the button does not need, which pushes the
              // button to the right edge; alignByBaseline lines the text up with the button.
              Row(
                modifier = Modifier
                  .weight(1f)
                  .alignByBaseline()
              ) {
                Column {
                  Text(
                    text = toolWithInfo.tool.fullName,
                    style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold),
                  )

                  Spacer(modifier = Modifier.height(1.unit))

                  CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                    Row(Modifier) {
                      SecondaryText(toolWithInfo.totalSize.toString(1))
                      // DISTANT_PAST is treated as "no known date", so the last-modified text and
                      // its spacer are left out.
                      if (toolWithInfo.lastModifiedAt != Instant.DISTANT_PAST) {
                        Spacer(Modifier.width(1.unit))
                        SecondaryText(i18n.tr("Last modified: {{date}}", "date" to humanizedRelativeTime(toolWithInfo.lastModifiedAt.toDeprecatedInstant())))
                      }
                    }
                  }
                }
              }

              Row(modifier = Modifier.padding(start = 0.5.unit).alignByBaseline()) {
                // Setting confirmDeleteState opens the per-tool dialog on the next recomposition
                // instead of deleting right away.
                Button(
                  i18n.tr("Delete…"),
                  primary = true,
                  onClick = {
                    Logger.debug("Asking to confirm the deletion of the leftover IDE directories for ${toolWithInfo.tool.displayName}")
                    confirmDeleteState = toolWithInfo
                  }
                )
              }
            }

            Spacer(modifier = Modifier.height(1.unit))

            VerticalZebra(spacing = 1.unit) {
              for (leftoverDir in toolWithInfo.paths) {
                val displayText = leftoverDir.breakable()

                Row(modifier = Modifier.fillMaxWidth()) {
                  // The link form is used only when a file manager name is known, because the
                  // tooltip text needs it.
                  if (fileManagerName != null) {
                    TooltipArea(
                      i18n.tr("Show in {{fileManager}}", "fileManager" to fileManagerName)
                    ) {
                      // Each path row remembers its own hover flag, so the underline follows only
                      // the row under the pointer.
                      var hovered by remember { mutableStateOf(false) }
                      val interactionSource = remember { MutableInteractionSource() }
                      val textDecoration = if (hovered) TextDecoration.Underline else TextDecoration.None

                      // The hand cursor and hover underline mark the row as a link; the clickable
                      // uses no indication, so clicking draws no visual feedback, and it converts
                      // the string path to an okio Path before asking the model to open it.
                      Row(
                        modifier = Modifier
                          .pointerHoverIcon(PointerIcon.Hand)
                          .hoverable(
                            onEnter = { hovered = true },
                            onExit = { hovered = false }
                          )
                          .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = { model.openInFileManager(leftoverDir.toPath()) }
                          )
                      ) {
                        SecondaryText(
                          text = displayText,
                          style = MaterialTheme.typography.body2.copy(textDecoration = textDecoration)
                        )
                      }
                    }
                  } else {
                    // Without a file manager name the same text is shown without any decoration or
                    // click handling.
                    SecondaryText(
                      text = displayText,
                      style = MaterialTheme.typography.body2
                    )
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
