/*
 * Registers the workspace UI with Koin. A widget section's visibility follows a live query over
 * workspace entities, and three workspace actions are each bound to their handler. Because of
 * createdAtStart = false, these definitions are not built eagerly when Koin starts.
 */
package com.jetbrains.toolbox.platform.workspace.ui

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.actions.action
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceActions
import com.jetbrains.toolbox.platform.workspace.ui.actions.impl.removeWorkspace
import com.jetbrains.toolbox.platform.workspace.ui.actions.impl.showWorkspaceInFileManager
import com.jetbrains.toolbox.platform.workspace.ui.actions.impl.toggleWorkspaceFavorite
import com.jetbrains.toolbox.platform.workspace.ui.widget.ProjectsSectionRenderer
import com.jetbrains.toolbox.ui.koin.widgetSection
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionOrder
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import org.koin.dsl.module

/**
 * The projects (workspaces) in the widget: their section, shown after the tools while there is a
 * workspace, and the actions on a workspace.
 */
val workspaceUiModule = module(createdAtStart = false) {
  // The visibility argument is a flow of the query's Boolean result. It therefore tracks
  // workspaces being added and removed, rather than being read once.
  widgetSection(
    SectionId("projects"),
    WidgetSectionOrder.After(SectionId("tools")),
    trl("Projects"),
    query { WorkspaceEntity.all().isNotEmpty() }.asValuesFlow(),
  ) {
    // The renderer is built by this lambda, not at registration time.
    ProjectsSectionRenderer()
  }

  // Each WorkspaceActions key is paired with its handler; the favorite and remove handlers take no
  // arguments.
  action(WorkspaceActions.favorite) { toggleWorkspaceFavorite() }
  action(WorkspaceActions.remove) { removeWorkspace() }
  // get<OSIntegrationManager>() resolves from Koin, so that service must be registered for this
  // action to be set up.
  action(WorkspaceActions.showInFileManager) { showWorkspaceInFileManager(get<OSIntegrationManager>()) }
}
