/*
 * Launches a recent project by its id with the default method, raises a shared opening flag while
 * the launch runs, then passes the result to a callback.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel

internal suspend fun RecentsViewModel.launchProject(project: RecentProjectsState.Project, onProjectLaunched: (SafeProjectLauncher.Result) -> Unit, opening: MutableState<Boolean>) {
    // The flag is set before the suspending call, so observers see the opening state for the whole
    // launch.
    opening.value = true

    val result = launchProjectWithDefaultMethod(project.projectId)

    opening.value = false
    onProjectLaunched.invoke(result)
}
