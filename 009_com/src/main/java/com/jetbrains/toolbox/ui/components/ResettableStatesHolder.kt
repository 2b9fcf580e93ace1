/*
 * Keeps one boolean MutableState per project key, each created by rememberResettableState with a
 * shared duration. The list-level call seeds the map from every project once per holder
 * composition, and getOrPut later supplies states for keys that the seeding did not add.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.datamodel.project.Project
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.animations.rememberResettableState
import kotlin.time.Duration

class ResettableStatesHolder(private val coroutineScope: CoroutineScope, private val openingStateDuration: Duration) {
    private val resettableStates: MutableMap<String, MutableState<Boolean>> = mutableMapOf()

    @Composable
    fun rememberResettableListState(projectsModel: ProjectsModel) {
        // associate keeps the last state when two projects share a key. Every project's state is
        // remembered on each composition, though only the first composition's map is stored.
        val openingStates = projectsModel.all().associate { project ->
            project.key() to rememberResettableState(
                openingKey(project), false,
                openingStateDuration, coroutineScope
            )
        }
        // Seed the holder only on the first composition.
        remember { resettableStates.putAll(openingStates) }
    }

    @Composable
    fun getOrPut(project: Project, scope: CoroutineScope): MutableState<Boolean> {
        // The lambda runs, and so calls rememberResettableState, only when the key is absent. Such
        // states use the scope passed here rather than the holder's.
        return resettableStates.getOrPut(project.key()) {
            rememberResettableState(
                openingKey(project), false,
                openingStateDuration, scope
            )
        }
    }
}
