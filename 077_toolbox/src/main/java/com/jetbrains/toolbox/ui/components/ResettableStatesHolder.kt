/*
 * Keeps one Boolean state per project key: the list composable seeds the map once with a state per
 * project, and getOrPut returns the stored state or creates and caches one for an unseen project.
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

class ResettableStatesHolder(
  private val coroutineScope: CoroutineScope,
  private val openingStateDuration: Duration
) {
  /**
   * Keyed by project key(); entries are only added, never removed, here.
   */
  private val resettableStates = mutableMapOf<String, MutableState<Boolean>>()

  @Composable
  fun rememberResettableListState(
    projectsModel: ProjectsModel
  ) {
    // Rebuilt on every composition, but only the first result reaches the map.
    val initialValue = projectsModel.all().associate {
      it.key() to rememberResettableState(it.openingKey(), false, openingStateDuration, coroutineScope)
    }
    // Seed the holder only on the first composition
    remember {
      resettableStates.putAll(initialValue)
    }
  }

  @Composable
  fun getOrPut(project: Project, scope: CoroutineScope): MutableState<Boolean> {
    return resettableStates.getOrPut(project.key()) {
      // A new state uses the caller's scope, not the holder's coroutineScope.
      rememberResettableState(project.openingKey(), false, openingStateDuration, scope)
    }
  }

}
