/*
 * Renders the leftover IDE directories screen from a nullable view state: one entry per tool with
 * its size, its last modification time, its paths and a delete button, plus a footer button that
 * deletes all of them. Delete requests go to the caller's callbacks, and opening a path in the
 * file manager goes to the view model. Progress comes from StateFlows in the state and drives the
 * loaders shown during deletion. When the list empties, local state ties the empty placeholder to
 * the end of the footer's hide animation.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.humanizedRelativeTime
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.collectSampledAsState
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState

import kotlin.time.Instant

import kotlinx.coroutines.flow.StateFlow

import okio.Path
import okio.Path.Companion.toPath

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.tinylog.kotlin.Logger

@Composable
fun LeftoverIdeDirectoriesView(
    screen: Screen.LeftoverIDEDirectories,
    model: LeftoverIDEDirectoriesViewModel,
    state: LeftoverIDEDirectoriesViewState?,
    onDelete: (LeftoverIDEDirectoriesViewState.ToolWithInfo) -> Unit,
    onDeleteAll: () -> Unit
) {
    View(screen) {
        val i18n = LocalI18n.current
        // A null state reads as no tools, no file manager, no deletions in progress and no
        // delete-all progress, so the screen can render before the state arrives.
        val tools = state?.tools.orEmpty()
        val fileManagerName = state?.fileManagerName
        val deletingTools = state?.deletingTools.orEmpty()
        val deletingAll = state?.deletingAll == true
        val deleteAllProgress = state?.deleteAllProgress
        val toolProgress by state.toolProgressAsState()

        // The empty placeholder is shown only once the footer has finished hiding
        var footerAnimationResult by remember { mutableStateOf(tools.isNotEmpty()) }
        // Keyed on both inputs, so the visibility is recomputed whenever the list's emptiness or
        // the animation result changes.
        val noDirectoriesVisible by remember(tools.isEmpty(), footerAnimationResult) {
            mutableStateOf(tools.isEmpty() && !footerAnimationResult)
        }

        if (noDirectoriesVisible) {
            NoContent(
                description = i18n.tr("No directories found"),
                modifier = Modifier.fillMaxSize()
            )
            // Returning here skips section.fill entirely, so neither the footer nor the list is
            // composed while the placeholder shows.
            return@View
        }

        // Passing a null footer once the tools are empty is what starts the footer's hide
        // animation, whose outcome feeds footerAnimationResult.
        section.fill(
            footer = if (tools.isEmpty()) null else {
                {
                    SpacedRow(spacing = 1.unit) {
                        alignedByBaseline {
                            // Enablement depends only on per-tool deletions: the button is
                            // disabled while any single tool is being deleted, and deletingAll is
                            // not consulted.
                            Button(
                                text = i18n.tr("Delete all directories…"),
                                modifier = Modifier,
                                enabled = deletingTools.isEmpty(),
                                false,
                                false,
                                true,
                                onClick = {
                                    Logger.debug("Asking to confirm the deletion of all leftover IDE directories")
                                    onDeleteAll()
                                },
                            )
                        }
                        // The footer loader appears only during a delete-all run. A null
                        // deleteAllProgress gives an indeterminate loader through DeletionLoader.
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
            onFooterAnimationResult = { footerAnimationResult = it }) {
            SpacedColumn(spacing = 3.unit, modifier = Modifier.fillMaxWidth()) {
                // Entries follow the order of state.tools. A tool counts as deleting when it is in
                // deletingTools, and its progress is null when toolProgress has no key for it.
                tools.forEach {
                    LeftoverToolEntry(
                        toolWithInfo = it,
                        fileManagerName = fileManagerName,
                        deleting = it.tool in deletingTools,
                        progress = toolProgress[it.tool],
                        onOpenInFileManager = model::openInFileManager,
                        onDelete = {
                            onDelete(it)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Stacks the header, with the ambient text style set to bold body1, above the list of paths in the
 * default style.
 */
@Composable
private fun LeftoverToolEntry(
    toolWithInfo: LeftoverIDEDirectoriesViewState.ToolWithInfo,
    fileManagerName: String?,
    deleting: Boolean,
    progress: Float?,
    onOpenInFileManager: (Path) -> Unit,
    onDelete: () -> Unit,
) {
    SpacedColumn(spacing = 1.unit) {
        CompositionLocalProvider(value = LocalTextStyle.provides(MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold))) {
            LeftoverToolEntryHeader(toolWithInfo, deleting, progress, onDelete)
        }
        LeftoverToolEntryContent(toolWithInfo, fileManagerName, onOpenInFileManager)
    }
}

/**
 * Lays out the name and the size line in a column that takes the spare width, with the loader and
 * the delete button on the right.
 */
@Composable
fun LeftoverToolEntryHeader(
    toolWithInfo: LeftoverIDEDirectoriesViewState.ToolWithInfo,
    deleting: Boolean,
    progress: Float?,
    onDelete: () -> Unit
) {
    SpacedRow(spacing = 1.unit) {
        SpacedColumn(spacing = 0.5.unit, modifier = Modifier.weight(1f)) {
            Text(toolWithInfo.tool.fullName)
            CompositionLocalProvider(value = LocalTextStyle.provides(MaterialTheme.typography.body2)) {
                val totalSize = toolWithInfo.totalSize.toString(1)
                // Instant.DISTANT_PAST marks an unknown modification time, so only the size is
                // shown and the relative date is left out.
                if (toolWithInfo.lastModifiedAt == Instant.DISTANT_PAST) {
                    SecondaryText(totalSize)
                } else {
                    val date = toolWithInfo.lastModifiedAt.humanizedRelativeTime()
                    val i18n = LocalI18n.current
                    SecondaryText(i18n.tr(
                        "{{totalSize}}  Last modified: {{date}}",
                        "totalSize" to totalSize,
                        "date" to date
                    ))
                }
            }
        }
        SpacedRow(spacing = 1.unit, verticalAlignment = Alignment.CenterVertically) {
            // While deleting, the loader shows next to the button, which is disabled by the same
            // flag. A null progress is passed to the loader unchanged.
            if (deleting) {
                Loader(
                    modifier = Modifier.testTag(LeftoverIdeDirectoriesTestTags.entryLoader(toolWithInfo.tool)),
                    progress = progress
                )
            }
            Button(
                text = LocalI18n.current.tr("Delete…"),
                modifier = Modifier,
                enabled = !deleting,
                false,
                false,
                true,
                onClick = {
                    Logger.debug("Asking to confirm the deletion of the leftover IDE directories for ${toolWithInfo.tool.displayName}")
                    onDelete()
                },
            )
        }
    }
}

/**
 * Lists each path of the tool. The paths are clickable only when a file manager name is known.
 */
@Composable
fun LeftoverToolEntryContent(
    toolWithInfo: LeftoverIDEDirectoriesViewState.ToolWithInfo,
    fileManagerName: String?,
    onOpenInFileManager: (Path) -> Unit
) {
    SpacedColumn(spacing = 1.unit) {
        CompositionLocalProvider(value = LocalTextStyle.provides(MaterialTheme.typography.body2)) {
            toolWithInfo.paths.forEach { leftoverDir ->
                val displayText = breakable(leftoverDir)
                // Without a file manager name, the paths are plain text with no tooltip, no hover
                // effect and no click handling.
                if (fileManagerName != null) {
                    val i18n = LocalI18n.current
                    TooltipArea(tooltip = i18n.tr("Show in {{fileManager}}", "fileManager" to fileManagerName)) {
                        // Each path keeps its own hover flag because remember is called inside the
                        // loop, so only the hovered path is underlined.
                        var hovered by remember { mutableStateOf(false) }
                        val textDecoration = when (hovered) {
                            true -> TextDecoration.Underline
                            else -> TextDecoration.None
                        }
                        Row(
                            modifier = Modifier
                                .pointerHoverIcon(PointerIcon.Hand)
                                .hoverable(onEnter = { hovered = true }, onExit = { hovered = false })
                                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                                    // The path string is converted to an okio Path only when
                                    // clicked and then handed to the callback.
                                    onOpenInFileManager(leftoverDir.toPath())
                                },
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            SecondaryText(displayText, style = LocalTextStyle.current.copy(textDecoration = textDecoration))
                        }
                    }
                } else {
                    SecondaryText(displayText)
                }
            }
        }
    }
}

/**
 * Shows a loader for delete-all progress. It is indeterminate when no progress flow is given and
 * determinate otherwise.
 */
@Composable
fun DeletionLoader(
    progressFlow: StateFlow<Float>?,
    modifier: Modifier = Modifier
) {
    // A null flow means there is no progress to report, so the loader is drawn without a progress
    // value and the function returns before collecting.
    if (progressFlow == null) {
        Loader(modifier)
        return
    }

    // Collects the flow through the sampled helper rather than collectAsState, and the collected
    // value is passed straight to the loader.
    val progress by progressFlow.collectSampledAsState()
    Loader(modifier, progress = progress)
}

/**
 * Returns the live per-tool progress map when the state and its flow exist. Otherwise it returns a
 * remembered empty map, so lookups such as toolProgress[tool] yield null.
 */
@Composable
fun LeftoverIDEDirectoriesViewState?.toolProgressAsState(): State<Map<LeftoverTool, Float>> =
    this?.toolProgress?.collectAsState() ?: remember { mutableStateOf(emptyMap()) }
