/*
 * Launches a recent project by its id with the view model's default method, keeps a shared opening
 * flag for the UI, then hands the result to the caller.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel

private suspend fun RecentsViewModel.launchRecentProject(
    project: RecentProjectsState.Project,
    onProjectLaunched: (SafeProjectLauncher.Result) -> Unit,
    opening: MutableState<Boolean>
) {
    // The opening flag is only set while the launch is running
    opening.value = true
    val result = launchProjectWithDefaultMethod(project.projectId)
    opening.value = false
    // Called after the flag is cleared, so the callback already sees opening as false.
    onProjectLaunched(result)
}
