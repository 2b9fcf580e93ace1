/*
 * Forwards a settings change to the ProjectsManager, passing the pair's first then second settings
 * in order.
 */
package com.jetbrains.toolbox.interop.handlers

import com.jetbrains.toolbox.ProjectsManager
import com.jetbrains.toolbox.model.ToolboxSettings

internal class StateChangeCoroutine(private val observer: ProjectsManager) {
    suspend fun run(state:  Pair<ToolboxSettings, ToolboxSettings>) {
        observer.onSettingsChanged(state.first, state.second)
    }
}
