/*
 * Packages an add-to-favourites click as a plain () -> Unit object that forwards the view model,
 * the project and the State of the current project to
 * projectFavoriteButtonHandleAddToFavoritesClick; the State itself is passed, not its value.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.runtime.State
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel

class ProjectFavoriteButtonAddToFavoritesClick(
    private val model: ProjectListViewModel,
    private val project: FileSystemProjectViewState
    ,
    private val currentProject: State<FileSystemProjectViewState>
    ) : () -> Unit {
    override operator fun invoke() {
        projectFavoriteButtonHandleAddToFavoritesClick(model, project,     currentProject   )
    }
}
