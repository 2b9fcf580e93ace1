/*
 * Tracks the owners that currently block a restart and lets a restart request wait until none
 * remain. preventRestart and enableRestart add and remove owners in one shared set flow.
 * requestRestart raises the restartRequested flag, waits for that set to empty, then runs an
 * action that never returns.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class AppRestartInhibitorImpl : AppRestartInhibitor {
    /**
     * A set, so preventing twice with one owner is undone by a single enableRestart.
     */
    internal val runningActions: MutableStateFlow<Set<Any>> = MutableStateFlow(emptySet())
    private var _restartRequested = MutableStateFlow(false)
    override val restartRequested: StateFlow<Boolean>
        get() = _restartRequested.asStateFlow()

    override fun preventRestart(owner: Any) {
        runningActions.update { current ->
            current + owner
        }
    }

    override fun enableRestart(owner: Any) {
        runningActions.update { current ->
            current - owner
        }
    }

    override suspend fun requestRestart(action: suspend () -> Nothing): Nothing {
        // Raised before waiting and never reset here, so observers see the pending restart while
        // blockers finish.
        _restartRequested.value = true
        // Wait for blocking actions, logging again after every timeout
        while (runningActions.value.isNotEmpty()) {
            @Suppress("MagicNumber")
            withTimeoutOrNull(30.toDuration(DurationUnit.SECONDS)) {
                Logger.warn("Waiting ${runningActions.value.size} actions to finish")
                Logger.debug("Running actions: ${runningActions.value.joinToString()}")
                // Returns once the set is empty; otherwise the 30-second timeout ends it and the
                // loop logs again.
                runningActions.takeWhile { actions -> actions.isNotEmpty() }.collect { }
            }
        }
        Logger.info("Restart is no longer blocked, proceeding")
        action()
    }
}
