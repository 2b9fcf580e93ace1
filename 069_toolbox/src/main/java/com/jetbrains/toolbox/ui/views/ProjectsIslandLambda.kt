/*
 * Places the projects list tab inside an Island with zero padding, as a callable composable
 * object. The constructor captures a view model, the shared highlight state, a loading flag and
 * three state holders. Invoke forwards each of them unchanged to ProjectsListTabContent.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.decorations.HighlightTarget

internal class ProjectsIslandLambda(
    val projectListViewModel: ProjectListViewModel,
    val highlightedElement: MutableState<HighlightTarget>,
    val isLoading: Boolean,
    val projectsState: State<ProjectListViewState>,
    val toolsListState: State<ToolsListViewModel>,
    val progressStatusState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Empty PaddingValues gives zero inset on every side.
        Island(padding = PaddingValues()) {
            ProjectsListTabContent(
                projectListViewModel = projectListViewModel,
                highlightElement = highlightedElement,
                isLoading = isLoading,
                projectsState = projectsState,
                toolsListState = toolsListState,
                progressStatusState = progressStatusState
            )
        }
    }
}
