/*
 * Publishes a StateFlow list of Comparable items, paired with a suspending refresh call.
 */
package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.StateFlow

interface ProjectsManager<T : Comparable<T>> {
    val state: StateFlow<List<T>>
    suspend fun refresh()
}
