/*
 * Puts the projects tab body inside an Island container. ProjectsTabIsland passes all six
 * arguments unchanged to ProjectsTabIslandContent, which needs the BoxScope receiver that Island's
 * content lambda provides.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * The State holders are passed down rather than their values, so the values are read inside the
 * child views.
 */
@Composable
fun ProjectsTabIsland(
  projectListViewModel: ProjectListViewModel,
  highlightedElement: MutableState<HighlightTarget>,
  isLoading: Boolean,
  projects: State<ProjectListViewState>,
  toolsList: State<ToolsListViewModel>,
  progressStatus: MutableState<String>
) {
  // An empty Modifier and PaddingValues() with no arguments add no size, style or inner padding of
  // their own.
  Island(modifier = Modifier, PaddingValues(), content = {
    ProjectsTabIslandContent(
      projectListViewModel = projectListViewModel,
      highlightedElement = highlightedElement,
      isLoading = isLoading,
      projects = projects,
      toolsList = toolsList,
      progressStatus = progressStatus
    )
  })
}
