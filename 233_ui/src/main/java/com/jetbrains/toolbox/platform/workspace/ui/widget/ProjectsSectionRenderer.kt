/*
 * Renders the Projects widget section: a list of workspace rows when sortedWorkspaces returns any,
 * otherwise an empty-state panel whose wording depends on whether any ToolOrderEntity exists. Both
 * branches build the same header through projectsTitle and the same recents callback.
 */
package com.jetbrains.toolbox.platform.workspace.ui.widget

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.entities.ToolOrderEntity
import com.jetbrains.toolbox.platform.workspace.ui.sortedWorkspaces
import com.jetbrains.toolbox.ui.actions.rememberActionCallback
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.widget.components.WidgetEmptySection
import com.jetbrains.toolbox.ui.widget.components.WidgetSectionItem
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionHeaderScope
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRendererScope

/**
 * [WidgetSectionRendererScope] content for the Projects section.
 *
 * Lists the sorted workspaces, keyed by their id. When the list is empty falls back to a
 * [WidgetEmptySection] that points to the tools page. The section header navigates to the
 * recent projects via [UIActions.navigateToRecents].
 */
@Composable
internal fun WidgetSectionRendererScope.ProjectsSection(modifier: Modifier = Modifier) {
    // The callback is remembered once, before the branch, so the populated and empty headers share
    // it.
    val seeAllCallback = rememberActionCallback(UIActions.navigateToRecents)
    val items = sortedWorkspaces()

    if (items.isNotEmpty()) {
        WidgetSectionItem(id = sectionId, modifier = modifier) {
            header(sectionId, seeAllCallback) {
                projectsTitle()
            }
            // Each row is keyed from its workspace id (id 7 gives "workspace-7"), so a row's key
            // follows the workspace rather than its position in the sorted list.
            items(items, { "workspace-" + it.id }) { workspace ->
                WorkspaceItem(workspace)
            }
        }
    } else {
        WidgetEmptySection(id = sectionId, modifier = modifier) {
            header(sectionId, seeAllCallback) {
                projectsTitle()
            }
            val goToToolsCallback = rememberActionCallback(UIActions.navigateToTools)
            val i18n = LocalI18n.current
            // With no tool entities the text asks the user to install a tool and the button offers
            // available tools. With at least one, it asks them to open one. Both buttons run the
            // same navigateToTools callback.
            val hasTools = ToolOrderEntity.all().isNotEmpty()

            if (!hasTools) {
                description(i18n.tr("No projects yet. Install a tool to create a project."))
                cta(label = trl("View available tools")) {
                    goToToolsCallback()
                }
            } else {
                description(i18n.tr("No projects yet. Open a tool to create a project."))
                cta(label = trl("View installed tools")) {
                    goToToolsCallback()
                }
            }
        }
    }
}

/**
 * The header title text is translated through LocalI18n.
 */
private fun WidgetSectionHeaderScope.projectsTitle() {
    title {
        BasicText(LocalI18n.current.tr("Projects"))
    }
}
