/*
 * Renders the leftover IDE directories page from a nullable view state, with a button per tool to
 * delete its directories and a header button to delete all of them. A null state is read as an
 * empty list with nothing being deleted, so the page then shows its empty-state message. The
 * header offers the delete-all button only when tools are listed, and adds a progress indicator
 * while a delete-all runs. The body is a lazy list with one row per tool, keyed by that tool.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.page.components.PageEmptyState
import com.jetbrains.toolbox.ui.page.components.PageHeader
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec
import com.jetbrains.toolbox.ui.views.toolProgressAsState
import com.jetbrains.toolbox.ui.views.wide.components.PageHeaderActionProgress
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState
import org.jetbrains.crystal.Button
import org.tinylog.kotlin.Logger

@Composable
fun LeftoverIdeDirectoriesPage(
    screen: Screen.LeftoverIDEDirectories,
    model: LeftoverIDEDirectoriesViewModel,
    state: LeftoverIDEDirectoriesViewState?,
    onDelete: (LeftoverIDEDirectoriesViewState.ToolWithInfo) -> Unit,
    onDeleteAll: () -> Unit
) {
    val i18n = LocalI18n.current
    // Each value falls back when state is null: no tools, no file manager name, an empty deleting
    // set, deletingAll false and no progress.
    val tools = state?.tools ?: emptyList()
    val fileManagerName = state?.fileManagerName
    val deletingTools = state?.deletingTools ?: emptySet()
    val deletingAll = state?.deletingAll == true
    val deleteAllProgress = state?.deleteAllProgress

    // Holds a map from tool to its progress; rows read it through value, so a row sees the current
    // entry or null.
    val toolProgressStates = toolProgressAsState(state)

    Page {
        PageChrome.LazyList(
            header = {
                PageHeader(
                    title = PageTitleSpec.Text(
                        title = screen.title.title,
                        actions = if (tools.isNotEmpty()) {
                            {
                                // Remembered with onDeleteAll as key, so the click lambda keeps
                                // its identity across recompositions until the callback changes;
                                // it logs, then delegates.
                                val onClick = remember(onDeleteAll) {
                                    {
                                        Logger.debug("Asking to confirm the deletion of all leftover IDE directories")
                                        onDeleteAll()
                                    }
                                }
                                // Disabled while any single tool is being deleted, so a delete-all
                                // cannot start over one that is running.
                                Button(
                                    text = i18n.tr("Delete all directories…"),
                                    modifier = Modifier.testTag("leftoverIdeDirectoriesDeleteAll"),
                                    enabled = deletingTools.isEmpty(),
                                    primary = true,
                                    onClick = onClick
                                )
                            }
                        } else null
                    ),
                    actions = if (deletingAll) {
                        {
                            // Shown only while deletingAll is true; deleteAllProgress may be null.
                            PageHeaderActionProgress(
                                title = i18n.tr("Deleting leftover directories…"),
                                progress = deleteAllProgress
                            )
                        }
                    } else null
                )
            },
            content = remember(
                tools,
                i18n,
                deletingTools,
                toolProgressStates,
                onDelete,
                fileManagerName,
                model
            ) {
                {
                    // The list builder is remembered with every value it reads as a key, so a
                    // change in any of them rebuilds the rows; an empty tool list gives one
                    // empty-state item.
                    if (tools.isEmpty()) {
                        item {
                            PageEmptyState(message = i18n.tr("No directories found"))
                        }
                    } else {
                        // Keying by tool lets a row keep its identity when the list changes; each
                        // row shows itself as deleting when its tool is in deletingTools.
                        items(tools, key = { it.tool }) { toolWithInfo ->
                            LeftoverToolItem(
                                toolWithInfo = toolWithInfo,
                                deleting = toolWithInfo.tool in deletingTools,
                                progress = toolProgressStates.value[toolWithInfo.tool],
                                fileManagerName = fileManagerName,
                                model = model,
                                onDelete = LeftoverToolDeleteAction(onDelete, toolWithInfo)
                            )
                        }
                    }
                }
            }
        )
    }
}
