/*
 * Renders the list of leftover IDE directories, grouped by tool, with a delete button for each
 * tool, a bulk-delete footer and progress loaders. LeftoverIdeDirectoriesView reads the nullable
 * view state, using empty defaults when it is null, and builds one entry per tool. Each entry is a
 * header (name, size, last-modified date, delete button and loader) above the tool's paths. Paths
 * can be clicked to open them when a file manager name is known. Deletion requests go out through
 * the onDelete and onDeleteAll callbacks, while opening a folder calls the view model directly.
 * Progress comes from StateFlows: a per-tool map read through toolProgressAsState, and a
 * bulk-delete flow read by DeletionLoader.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.humanizedRelativeTime
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.sample

import okio.Path
import okio.Path.Companion.toPath

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.testing.LocalTestingEnvironment as localTestingEnvironment
import org.tinylog.kotlin.Logger

@Composable
fun LeftoverIdeDirectoriesView(
  screen: Screen.LeftoverIDEDirectories,
  model: LeftoverIDEDirectoriesViewModel,
  state: LeftoverIDEDirectoriesViewState?,
  onDelete: (LeftoverIDEDirectoriesViewState.ToolWithInfo) -> Unit,
  onDeleteAll: () -> Unit,
) {
  View(navigability = screen) {
    val i18n = LocalI18n.current

    // A null state gives no tools, nothing deleting and no progress flows, so the screen shows the
    // empty message once the footer condition below allows it.
    val tools = state?.tools ?: emptyList()
    val fileManagerName = state?.fileManagerName
    val deletingTools = state?.deletingTools ?: emptySet()
    val deletingAll = state?.deletingAll ?: false
    val deleteAllProgress = state?.deleteAllProgress

    val toolProgress: Map<LeftoverTool, Float> by state.toolProgressAsState()

    // State to track the footer animation result
    var footerAnimationResult by remember { mutableStateOf(tools.isNotEmpty()) }
    // Keyed on both inputs so it is recomputed when either changes. When the last tool disappears,
    // the list stays on screen until the section reports false through onFooterAnimationFinished.
    val noDirectoriesVisible by remember(tools.isEmpty(), footerAnimationResult) {
      mutableStateOf(tools.isEmpty() && !footerAnimationResult)
    }

    if (noDirectoriesVisible) {
      NoContent(
        text = i18n.tr("No directories found"),
        modifier = Modifier.fillMaxSize(),
      )
      // Returns from the View content lambda only, so neither the section nor its footer is
      // composed.
      return@View
    }

    section.fill(
      footer = if (tools.isEmpty()) {
        null
      } else {
        {
          SpacedRow(1.unit) {
            alignedByBaseline {
              // Enabled only while no single tool is being deleted; deletingAll itself does not
              // disable it.
              Button(
                text = i18n.tr("Delete all directories…"),
                enabled = deletingTools.isEmpty(),
                destructive = true,
              ) {
                Logger.debug("Asking to confirm the deletion of all leftover IDE directories")
                // Only hands off to the callback, which per the log message leads to a
                // confirmation step rather than deleting at once.
                onDeleteAll()
              }
            }

            // The loader is shown only while the bulk deletion runs; a null deleteAllProgress
            // makes DeletionLoader indeterminate.
            if (deletingAll) {
              alignedByBaseline {
                DeletionLoader(
                  progressFlow = deleteAllProgress,
                  modifier = Modifier.testTag("leftoverIdeDirectoriesFooterLoader")
                )
              }
            }
          }
        }
      },
      onFooterAnimationFinished = { footerAnimationResult = it },
    ) {
      SpacedColumn(
        3.unit,
        modifier = Modifier.fillMaxWidth(),
      ) {
        // deleting is true when the tool is in deletingTools. progress is null when the map has no
        // value for that tool.
        tools.forEach { toolWithInfo ->
          LeftoverToolEntry(
            toolWithInfo = toolWithInfo,
            fileManagerName = fileManagerName,
            deleting = toolWithInfo.tool in deletingTools,
            progress = toolProgress[toolWithInfo.tool],
            onOpenInFileManager = model::openInFileManager,
            onDelete = { onDelete(toolWithInfo) },
          )
        }
      }
    }
  }
}

@Composable
private fun LeftoverToolEntry(
  toolWithInfo: LeftoverIDEDirectoriesViewState.ToolWithInfo,
  fileManagerName: String?,
  deleting: Boolean,
  progress: Float?,
  onOpenInFileManager: (Path) -> Unit,
  onDelete: () -> Unit,
) {
  SpacedColumn(
    1.unit
  ) {
    // The bold body1 style applies to the header only; the content below sets its own body2 style.
    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold)) {
      LeftoverToolEntryHeader(toolWithInfo, deleting, progress, onDelete)
    }
    LeftoverToolEntryContent(
      toolWithInfo = toolWithInfo,
      fileManagerName = fileManagerName,
      onOpenInFileManager = onOpenInFileManager
    )
  }
}

@Composable
fun LeftoverToolEntryHeader(
  toolWithInfo: LeftoverIDEDirectoriesViewState.ToolWithInfo,
  deleting: Boolean,
  progress: Float?,
  onDelete: () -> Unit,
) {
  SpacedRow(
    1.unit,
  ) {
    SpacedColumn(
      0.5.unit,
      modifier = Modifier.weight(1f),
    ) {
      Text(toolWithInfo.tool.fullName)
      CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
        val totalSize = toolWithInfo.totalSize.toString(1)
        // When lastModifiedAt equals Instant.DISTANT_PAST, the date is left out and only the size
        // is shown.
        if (toolWithInfo.lastModifiedAt == Instant.DISTANT_PAST) {
          SecondaryText(totalSize)
        } else {
          val date = toolWithInfo.lastModifiedAt.humanizedRelativeTime()
          SecondaryText(
            LocalI18n.current.tr(
              "{{totalSize}}  Last modified: {{date}}",
              "totalSize" to totalSize,
              "date" to date,
            )
          )
        }
      }
    }
    SpacedRow(
      1.unit,
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The loader and the disabled button depend on the same flag, so no second delete request
      // can be made for a tool while its deletion runs.
      if (deleting) {
        Loader(
          progress = progress,
          modifier = Modifier.testTag(tag = LeftoverIdeDirectoriesTestTags.entryLoader(toolWithInfo.tool))
        )
      }
      Button(
        text = LocalI18n.current.tr("Delete…"),
        enabled = !deleting,
        destructive = true,
      ) {
        Logger.debug("Asking to confirm the deletion of the leftover IDE directories for ${toolWithInfo.tool.displayName}")
        onDelete()
      }
    }
  }
}

@Composable
fun LeftoverToolEntryContent(
  toolWithInfo: LeftoverIDEDirectoriesViewState.ToolWithInfo,
  fileManagerName: String?,
  onOpenInFileManager: (Path) -> Unit,
) {
  SpacedColumn(1.unit) {
    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
      toolWithInfo.paths.forEach { leftoverDir ->
        val breakable = leftoverDir.breakable()
        // With no file manager name, paths are plain text with no tooltip, hover or click
        // handling.
        if (fileManagerName != null) {
          TooltipArea(
            LocalI18n.current.tr("Show in {{fileManager}}", "fileManager" to fileManagerName)
          ) {
            // Remembered per path inside its tooltip, so hovering one path underlines only that
            // path.
            var hovered by remember { mutableStateOf(false) }
            val textDecoration = if (hovered) {
              TextDecoration.Underline
            } else {
              TextDecoration.None
            }

            Row(
              Modifier
                .pointerHoverIcon(PointerIcon.Hand)
                .hoverable(
                  onEnter = { hovered = true },
                  onExit = { hovered = false },
                )
                .clickable(
                  interactionSource = remember { MutableInteractionSource() },
                  indication = null,
                ) {
                  // leftoverDir is a string, converted to an okio Path with toPath before it is
                  // passed to the callback.
                  onOpenInFileManager(leftoverDir.toPath())
                },
              horizontalArrangement = Arrangement.Start,
              verticalAlignment = Alignment.Top
            ) {
              SecondaryText(
                text = breakable,
                style = LocalTextStyle.current.copy(textDecoration = textDecoration),
              )
            }
          }
        } else {
          SecondaryText(breakable)
        }
      }
    }
  }
}

@Composable
fun DeletionLoader(
  progressFlow: StateFlow<Float>?,
  modifier: Modifier = Modifier,
) {
  // A missing flow means no measurable progress, so the Loader is drawn without a progress value.
  if (progressFlow == null) {
    // Indeterminate progress when there is no progress flow
    Loader(
      modifier = modifier
    )
    return
  }

  val sampledProgressFlow = progressFlow.run {
    // In tests every value is passed through unchanged, so assertions see each update. Otherwise,
    // sample emits at most the latest value every 100 ms, which limits recompositions during fast
    // progress updates.
    if (localTestingEnvironment.current) {
      this
    } else {
      // Sample the progress outside of the testing environment
      sample(100.milliseconds)
    }
  }
  // Starting from progressFlow.value shows the current progress at once instead of waiting for the
  // first sampled value.
  val progress by sampledProgressFlow.collectAsState(
    initial = progressFlow.value
  )

  Loader(progress = progress, modifier = modifier)
}

@Composable
fun LeftoverIDEDirectoriesViewState?.toolProgressAsState(): State<Map<LeftoverTool, Float>> {
  val flow = this?.toolProgress
  // A null receiver or a null toolProgress gives a remembered empty map, so lookups return null
  // progress for every tool.
  return if (flow == null) {
    remember { mutableStateOf(emptyMap()) }
  } else {
    flow.collectAsState()
  }
}
