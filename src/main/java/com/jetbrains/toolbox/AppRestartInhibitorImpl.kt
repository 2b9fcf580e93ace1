/*
 * Keeps restart blockers as an immutable set in a state flow, which preventRestart and
 * enableRestart change atomically through update. requestRestart marks a restart as requested,
 * suspends until that set is empty, then runs the action, which never returns.
 */
package com.jetbrains.toolbox

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

internal class AppRestartInhibitorImpl : AppRestartInhibitor {
    /**
     * Because this is a set, an owner registered twice is released by a single enableRestart call.
     */
    private val runningActions = MutableStateFlow<Set<Any>>(emptySet())
    private var _restartRequested = MutableStateFlow(false)
    override val restartRequested: StateFlow<Boolean>
        get() = _restartRequested.asStateFlow()
    override val restartBlockedBy: StateFlow<Set<Any>>
        get() = runningActions.asStateFlow()

    override suspend fun preventRestart(owner: Any) {
        runningActions.update { it + owner }
    }

    override suspend fun enableRestart(owner: Any) {
        runningActions.update { it - owner }
    }

    override suspend fun requestRestart(action: suspend () -> Nothing): Nothing {
        _restartRequested.value = true
        // Each 30-second slice that times out just loops back to recheck the set, so the total
        // wait has no upper limit.
        while (runningActions.value.isNotEmpty()) {
            // Wait in bounded slices until every owner has released its block
            withTimeoutOrNull(30.seconds) { runningActions.first { it.isEmpty() } }
        }
        Logger.info("Restart is no longer blocked, proceeding")
        action()
    }
}
