/*
 * Reloads facade.backend only when the paired tasks disagree on isFirstRun. It passes
 * stateSource's current flag rather than either task's.
 */
package com.jetbrains.toolbox

class PairStateListener(private val facade: ActionFacade, private val stateSource: ItemContext) : (Pair<Task, Task>) -> Unit {
    override fun invoke(x: Pair<Task, Task>) {
        onPairChanged(x)
    }

    fun onPairChanged(x: Pair<Task, Task>): Unit = x.let { (qs1, qs2) ->
        (qs1.isFirstRun() != qs2.isFirstRun()).let {
            if (!it) return@let; facade.backend.reload(stateSource.state.isFirstRun())
        }
    }
}
