/*
 * Bridges the projects Island to ProjectsListTabContent. It forwards every argument and renames
 * projects and toolsList to the parameter names that function uses.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * Declared on BoxScope, so it can only be called inside a Box-like scope such as Island's content
 * lambda.
 */
@Composable
fun BoxScope.ProjectsTabIslandContent(
  projectListViewModel: ProjectListViewModel,
  highlightedElement: MutableState<HighlightTarget>,
  isLoading: Boolean,
  projects: State<ProjectListViewState>,
  toolsList: State<ToolsListViewModel>,
  progressStatus: MutableState<String>
) {
  // isLoading arrives as a plain Boolean, so each change to it recomposes this call.
  ProjectsListTabContent(
    projectListViewModel = projectListViewModel,
    highlightedElement = highlightedElement,
    isLoading = isLoading,
    projectListViewState = projects,
    toolsListViewModel = toolsList,
    progressStatus = progressStatus
  )
}
