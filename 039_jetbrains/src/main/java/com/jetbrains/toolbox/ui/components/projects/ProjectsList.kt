/*
 * Opens a file-system project through the list view model without blocking the caller, running the
 * launch in a coroutine on the given scope and passing its result to a callback.
 */
package com.jetbrains.toolbox.ui.components.projects

import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration

private val openingStateDuration = 45.toDuration(DurationUnit.SECONDS)

/**
 * @param onProjectLaunched invoked when the project launcher tries to open the project.
 */
fun openProjectWithErrorHandling(
    model: ProjectListViewModel,
    fileSystemProjectViewState: FileSystemProjectViewState,
    scope: CoroutineScope,
    onProjectLaunched: (SafeProjectLauncher.Result) -> Unit,
) {
    scope.launch {
        val result = model.launchProjectWithDefaultMethod(fileSystemProjectViewState.projectId)
        // Skipped if the launch call throws or the scope is cancelled first, so callers cannot
        // count on this callback always running.
        onProjectLaunched(result)
    }
}
