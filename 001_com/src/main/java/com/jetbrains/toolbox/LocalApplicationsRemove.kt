package com.jetbrains.toolbox

import kotlin.coroutines.Continuation

/**
 * Removes the event from the owner's set while holding its mutex and then signals a change.
 */
internal class LocalApplicationsRemove(
    val key: ShellLaunchersEvent,
    val entries: Set<*>,
    val owner: ToolboxOwner,
    val loader: PatchResult,
    val name: String,
    val progress: ProgressController,
    val continuation: Continuation<*>
) : suspend (Unit) -> Unit {

    override suspend fun invoke(unit: Unit) {
        owner.mutex.lock()
        try {
            owner.events.remove(key)
            owner.changes.emitUnit()
        } finally {
            owner.mutex.unlock()
        }
    }
}
