/*
 * Renders the widget's projects section from the sorted workspace list, either as a filled list or
 * as an empty-state panel. Both branches show the same header with a recents navigation callback.
 * The empty state picks its wording by whether any tool order entities exist.
 */
@file:JvmName("ProjectsSectionRendererKt")

package com.jetbrains.toolbox.platform.workspace.ui.widget

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.entities.ToolOrderEntity
import com.jetbrains.toolbox.platform.workspace.ui.CompactWorkspaceDescription
import com.jetbrains.toolbox.platform.workspace.ui.Workspace
import com.jetbrains.toolbox.platform.workspace.ui.sortedWorkspaces
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.rememberActionCallback
import com.jetbrains.toolbox.ui.widget.components.WidgetEmptySection
import com.jetbrains.toolbox.ui.widget.components.WidgetSectionItem
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionHeaderScope
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRendererScope

@Composable
fun WidgetSectionRendererScope.ProjectsSection(modifier: Modifier = Modifier) {
    // Remembered once and handed to both header calls, so both branches get the same recents
    // navigation action.
    val openRecentsCallback = rememberActionCallback(UIActions.navigateToRecents)
    val workspaces = sortedWorkspaces()
    if (workspaces.isNotEmpty()) {
        WidgetSectionItem(
            sectionId,
            modifier,
            {
                header(sectionId, openRecentsCallback) { projectsTitle() }

                // The key lambda gives each row a key built from its id, so id 42 yields
                // "workspace-42".
                items(workspaces, { "workspace-${it.id}" }) { workspace, itemModifier ->
                    Workspace(workspace, modifier = itemModifier) { CompactWorkspaceDescription(it) }
                }
            },
        )
    } else {
        WidgetEmptySection(sectionId, modifier) {
            header(sectionId, openRecentsCallback) { projectsTitle() }

            val openToolsCallback = rememberActionCallback(UIActions.navigateToTools)
            val i18n = LocalI18n.current
            // An empty ToolOrderEntity list gets the install wording, and a non-empty one gets the
            // open wording. Both buttons lead to the tools view.
            if (ToolOrderEntity.all().isEmpty()) {
                description(i18n.tr("No projects yet. Install a tool to create a project."))
                cta(trl("View available tools")) { openToolsCallback() }
            } else {
                description(i18n.tr("No projects yet. Open a tool to create a project."))
                cta(trl("View installed tools")) { openToolsCallback() }
            }
        }
    }
}

/**
 * Shared by both header calls so the title is defined once and translated through the current
 * LocalI18n.
 */
private fun WidgetSectionHeaderScope.projectsTitle() = title { Text(LocalI18n.current.tr("Projects")) }
