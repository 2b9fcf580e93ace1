/*
 * Wraps SpaceProject in a class whose invoke takes only a modifier, passing along the view model,
 * repository view state and content padding fixed at construction, plus a click handler.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.SpaceRepositoryViewState

class SpaceProjectItem(
    private val projectsViewModel: ProjectListViewModel,
    private val project: SpaceRepositoryViewState,
    private val itemContentPadding: PaddingValues
    ) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // remember keeps one lambda across recompositions, so SpaceProject receives the same
        // onClick object each time; its body is empty, so clicks run nothing here.
        val onClick = remember {
          {
          }
        }
        SpaceProject(
            projectsViewModel,
            project,
            itemContentPadding,
            modifier,
            onClick
        )
    }
}
