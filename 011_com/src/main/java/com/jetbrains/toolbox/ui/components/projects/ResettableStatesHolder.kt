/*
 * Keeps one resettable Boolean state per project id, each made by rememberResettableState under
 * the key "opening-" plus the id, starting at false with openingStateDuration.
 * rememberResettableListState seeds the map from the whole list; getOrPut returns the stored state
 * for a project or creates and stores one.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import org.jetbrains.crystal.animations.rememberResettableState
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

public class ResettableStatesHolder(
    private val coroutineScope: CoroutineScope,
    private val openingStateDuration: Duration
) {
    /**
     * Keyed by projectId; the code here only adds entries and never removes them.
     */
    private val resettableStates: MutableMap<String, MutableState<Boolean>> = mutableMapOf()

    @Composable
    public fun rememberResettableListState(projectListViewState: ProjectListViewState) {
        // States are created for every listed project on each composition, but only the first
        // composition's map reaches resettableStates; if two projects share an id, associate keeps
        // the last.
        val initialValue = projectListViewState.fileSystemProjects.associate { project ->
            val s = "opening-${project.projectId}"
            project.projectId to rememberResettableState(s,
                false, openingStateDuration, coroutineScope)
        }
        // Seed the map only once, on the first composition
        remember {
            resettableStates.putAll(initialValue)
        }
    }

    @Composable
    fun getOrPut(project: FileSystemProjectViewState, scope: CoroutineScope): MutableState<Boolean> {
        // An existing entry is returned as is, so a project seeded from the list keeps that state;
        // only a missing id creates one, using the scope argument instead of the holder's
        // coroutineScope.
        return resettableStates.getOrPut(project.projectId) {
            // The state is keyed by project id, as in the list.
            val s = "opening-${project.projectId}"
            rememberResettableState(s, 
                false, openingStateDuration, scope)
        }
    }
}
