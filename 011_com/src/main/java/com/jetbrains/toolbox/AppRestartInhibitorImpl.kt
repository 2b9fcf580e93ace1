/*
 * Blocks an app restart while registered work is still running. Callers register any owner object
 * to hold off a restart and remove it when done. requestRestart sets the observable
 * restartRequested flag, waits until no owners remain, then runs the restart action. If that
 * action throws, the flag is reset.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

class AppRestartInhibitorImpl : AppRestartInhibitor {

    /**
     * Owners are kept in a set, so registering the same owner twice makes one entry and a single
     * enableRestart clears it.
     */
    private val runningActions: MutableStateFlow<Set<Any>> = MutableStateFlow(setOf())

    private var _restartRequested: MutableStateFlow<Boolean> = MutableStateFlow(false)
    override val restartRequested: StateFlow<Boolean>
        get() = _restartRequested.asStateFlow()

    override fun preventRestart(owner: Any) {
        runningActions.update { actions -> actions + owner }
    }

    override fun enableRestart(owner: Any) {
        runningActions.update { actions -> actions - owner }
    }

    override suspend fun requestRestart(action: suspend () -> Nothing): Nothing {
        _restartRequested.value = true

        while (runningActions.value.isNotEmpty()) {
            // The timeout only ends one waiting round: the loop starts again and logs the
            // remaining owners every 30 seconds, and takeWhile ends the collection once the set is
            // empty.
            withTimeoutOrNull(30.seconds) {
                Logger.warn("Waiting ${runningActions.value.size} actions to finish")
                Logger.debug("Running actions: ${runningActions.value.joinToString()}")
                // wait until the action set becomes empty
                runningActions
                    .takeWhile { it.isNotEmpty() }
                    .collect {}
            }
        }
        Logger.info("Restart is no longer blocked, proceeding")
        try {
            action()
        } catch (e: Throwable) {
            Logger.info("Restart action failed. Allowing other actions to run.")
            // Clearing the flag before rethrowing stops observers from treating the failed restart
            // as still pending.
            _restartRequested.value = false
            throw e
        }
    }
}
