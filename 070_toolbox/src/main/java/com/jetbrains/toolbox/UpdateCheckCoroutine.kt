package com.jetbrains.toolbox

import kotlin.coroutines.Continuation

/**
 * Refreshes the update state each time it is invoked.
 */
internal class UpdateCheckCoroutine(private val updateManager: UpdateManager, continuation: Continuation<Unit>?) : suspend (Unit) -> Unit {

    override suspend fun invoke(p1: Unit) {
        updateManager.refreshState()
    }

}
