/*
 * Shows the cached frontends of remote tools and lets the user delete one or all of them after a
 * confirmation dialog. The tool list comes from the view model's state flow, which is collected
 * into Compose state. That list drives the footer's visibility, the empty state and one row per
 * tool. A delete button only stores what to delete in local remembered state, and that state shows
 * a Dialog. Confirming the dialog calls the model's delete method, passing a generator built from
 * the dialog's callback argument, then clears the state so the dialog closes.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.humanizedRelativeTime
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.tinylog.kotlin.Logger

@Composable
fun FrontendToolCleanup(model: FrontendToolCleanupViewModel) {
    val i18n = LocalI18n.current
    val state by model.state.collectAsState()
    val tools = state.tools
    // Holds the tool waiting for confirmation; null means no per-tool dialog is shown, and
    // remember keeps the choice across recompositions.
    var confirmDeleteState by remember { mutableStateOf<FrontendToolCleanupViewState.FrontendTool?>(null) }
    // True while the delete-all confirmation dialog should be visible.
    var confirmDeleteAllState by remember { mutableStateOf(false) }

    // Recomputed on every recomposition from the latest state, so the footer hides as soon as the
    // list becomes empty.
    var hasTools = tools.isNotEmpty()
    // Starts from hasTools at first composition; after that, only the footer's animation-end
    // callback changes it.
    var footerAnimationResult by remember { mutableStateOf(hasTools) }
    // The empty state appears only once the footer has reported itself hidden
    val noFrontendToolsState by remember(
        key1 = tools.isEmpty(),
        key2 = footerAnimationResult
    ) { mutableStateOf(tools.isEmpty() && !footerAnimationResult) }

    IslandView(
        viewTitle = ViewTitle(trl("Frontends of Remote Tools")),

        footerVisible = hasTools,

        footerContent = {
            Button(
                text = i18n.tr("Delete all cached frontends of remote tools…"),
                primary = true,
                onClick = {
                    Logger.debug("Asking to confirm the deletion of all cached frontends")
                    confirmDeleteAllState = true
                }
            )
        },

        onFooterAnimationEnd = { footerAnimationResult = it }
    ) {
        // Returning from the content lambda skips the dialogs and the list. For example, when the
        // last tool is deleted, the emptied list keeps rendering until the footer reports false;
        // then both remember keys have changed and this becomes true.
        if (noFrontendToolsState) {
            NoContent(i18n.tr("No cached frontends of remote tools found"))
            return@IslandView
        }

        // The dialog is composed inside the island content only while a tool is pending, and both
        // actions reset the pending tool to null so it closes.
        confirmDeleteState?.let { tool ->
            Dialog(
                primaryButton = i18n.tr("Delete"),
                onPrimaryAction = {
                    Logger.info("Deleting frontend of ${tool.nameWithVersion}")
                    model.deleteFrontendTool(tool, it.toFusUIGenerator())
                    confirmDeleteState = null
                },
                dismissButton = i18n.tr("Cancel"),
                onDismissAction = {
                    Logger.debug("Canceled deletion of frontend of ${tool.nameWithVersion}")
                    confirmDeleteState = null
                }
            ) {
                // The {{nameAndVersion}} placeholder is filled from the named pair passed after
                // the template.
                Text(i18n.tr("Are you sure you want to delete frontend of {{nameAndVersion}}?", "nameAndVersion" to tool.nameWithVersion))
            }
        }

        // The log line in the confirm action lists the tools captured in this composition, which
        // are the ones shown when the user confirmed.
        if (confirmDeleteAllState) {
            Dialog(
                primaryButton = i18n.tr("Delete"),
                onPrimaryAction = {
                    Logger.info("Deleting following frontends of remote tools ${tools.joinToString(", ") { it.nameWithVersion }}")
                    model.deleteAllFrontendTools(it.toFusUIGenerator())
                    confirmDeleteAllState = false
                },
                dismissButton = i18n.tr("Cancel"),
                onDismissAction = {
                    Logger.debug("Canceled deletion of all frontends")
                    confirmDeleteAllState = false
                }
            ) {
                Text(i18n.tr("Are you sure you want to delete all frontends for remote tools?"))
            }
        }

        // Padding is applied inside the scroll area, so the first and last rows keep their
        // horizontal and vertical gaps while scrolling.
        ScrollableColumn(
            contentPadding = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = DEFAULT_BLINKER_SIZE),
            modifier = Modifier.fillMaxSize()
        ) {
            VerticalZebra(modifier = Modifier.fillMaxWidth(), spacing = 2.unit) {
                // Each tool becomes one striped entry, with 2 units of spacing between entries.
                for (frontendTool in tools) {
                    Column {
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // weight(1f) gives the text block all width the button does not need,
                            // which keeps the button at the end of the row; alignByBaseline on
                            // both inner rows lines them up by the first text baseline.
                            Row(
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.Start,
                                modifier = Modifier.weight(1f).alignByBaseline()
                            ) {
                                Column(horizontalAlignment = Alignment.Start) {
                                    Text(
                                        i18n.tr("Frontend of {{toolName}}", "toolName" to frontendTool.nameWithVersion),
                                        style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold)
                                    )

                                    Spacer(modifier = Modifier.height(1.unit))

                                    // Every text in this row defaults to the body2 style unless a
                                    // component sets its own.
                                    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                                            // The size is rendered as the text produced by
                                            // toString(1) on totalSize.
                                            SecondaryText(frontendTool.totalSize.toString(1))
                                            // The last-used text and its 1-unit spacer appear only
                                            // when a timestamp exists, so tools with no recorded
                                            // use show their size alone.
                                            frontendTool.lastUsedAt?.let { date ->
                                                Spacer(modifier = Modifier.width(1.unit))
                                                SecondaryText(i18n.tr("Last used: {{date}}", "date" to humanizedRelativeTime(date)))
                                            }
                                        }
                                    }
                                }
                            }

                            Row(
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.Start,
                                modifier = Modifier.padding(start = 0.5.unit).alignByBaseline()
                            ) {
                                // Clicking does not delete anything; it only marks this tool as
                                // pending, and the confirmation dialog appears on the next
                                // recomposition.
                                Button(
                                    i18n.tr("Delete…"),
                                    primary = true,
                                    onClick = {
                                        Logger.debug("Asking to confirm the deletion of cached frontend of ${frontendTool.nameWithVersion}")
                                        confirmDeleteState = frontendTool
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
