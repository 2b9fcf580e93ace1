package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.animations.rememberResettableState
import kotlin.time.Duration

/**
 * Holder for resettable boolean states, which determine opening state of the project/launch method.
 */
class ResettableStatesHolder(
    private val coroutineScope: CoroutineScope,
    private val openingStateDuration: Duration
) {
    /**
     * Keyed by project id; entries are only ever added, never removed.
     */
    private val resettableStates: MutableMap<String, MutableState<Boolean>> = LinkedHashMap()


    @Composable
    fun rememberResettableListState(projectListViewState: ProjectListViewState){
        val openingStates = projectListViewState.fileSystemProjects.associate { project ->
            project.projectId to rememberResettableState("opening-${project.projectId}", false, openingStateDuration, coroutineScope)
        }

        // With no keys this runs on first composition only, so projects that appear later are
        // registered only through getOrPut.
        remember {
            resettableStates.putAll(openingStates)
        }
    }

    @Composable
    fun getOrPut(project: FileSystemProjectViewState, scope: CoroutineScope): MutableState<Boolean> {
        // An existing entry wins; on a miss the state is keyed by project id, as in the list.
        return resettableStates.getOrPut(project.projectId) {
            rememberResettableState("opening-${project.projectId}", false, openingStateDuration, scope)
        }
    }
}
