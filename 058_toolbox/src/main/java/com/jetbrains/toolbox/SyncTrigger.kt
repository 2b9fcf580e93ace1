/*
 * Ignores its Unit argument and hands a new SyncTask for this trigger's manager to the shared
 * coroutine launcher.
 */
package com.jetbrains.toolbox

internal class SyncTrigger(internal val manager: UpdateManager) : Function1<Unit, Unit> {

    override fun invoke(value: Unit): Unit {
        triggerSync(value)

        return Unit
    }

    fun triggerSync(value: Unit) {
        CoroutineLauncher.instance.launch(SyncTask(this))
    }
}
