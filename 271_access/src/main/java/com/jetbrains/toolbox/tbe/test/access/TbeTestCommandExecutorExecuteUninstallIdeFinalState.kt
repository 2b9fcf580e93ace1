/*
 * Suspends until an uninstall settles by chaining two predicates over a StateFlow of channel
 * states: dropWhile discards states before Uninstalling appears, then first returns the first Idle
 * or Terminal state after that.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first

internal class TbeTestCommandExecutorExecuteUninstallIdeFinalState(
    private val channelState: StateFlow<State>
) : suspend CoroutineScope.() -> State {
    // Skips states until uninstalling begins, then waits for an idle or terminal state.
    override suspend fun invoke(receiver: CoroutineScope): State {
        // A StateFlow replays its current value, so an Idle state held before uninstalling begins
        // is skipped; for Idle, Uninstalling, Uninstalling, Idle the last Idle is returned.
        return channelState
            .dropWhile(predicate = TbeTestCommandExecutorExecuteUninstallIdeDropWhilePredicate())
            .first(predicate = TbeTestCommandExecutorExecuteUninstallIdeFirstPredicate())
    }
}
