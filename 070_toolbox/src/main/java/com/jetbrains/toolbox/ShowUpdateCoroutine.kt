package com.jetbrains.toolbox

import kotlin.coroutines.Continuation

/**
 * Launches the item removal lambda through the coroutine launcher.
 */
internal class ShowUpdateCoroutine(val updateManager: UpdateManager, continuation: Continuation<Unit>?) : suspend (Unit) -> Unit {

    override suspend fun invoke(p1: Unit) {
        // The nested lambda receives this instance and reaches the manager through it
        CoroutineLauncher.instance.launch(RemoveItemsSuspendLambda(this, null))
    }

}
