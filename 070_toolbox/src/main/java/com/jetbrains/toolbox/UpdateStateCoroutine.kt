package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings
import kotlin.coroutines.Continuation

/**
 * Refreshes the update state each time it receives a pair of settings.
 */
internal class UpdateStateCoroutine(private val updateManager: UpdateManager, continuation: Continuation<Unit>?) : suspend (Pair<ToolboxSettings, ToolboxSettings>) -> Unit {

    override suspend fun invoke(p1: Pair<ToolboxSettings, ToolboxSettings>) {
        updateManager.refreshState()
    }

}
