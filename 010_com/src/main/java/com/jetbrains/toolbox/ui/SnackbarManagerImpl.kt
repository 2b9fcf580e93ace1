/*
 * Queues snackbar requests onto a Compose SnackbarHostState that is attached later through
 * connect. Requests are dropped when their ID is already queued, and competing snackbars are
 * dropped when they are reshown within three seconds of closing. showSnackbar registers the ID
 * under the mutex, waits for a connected host, and retries the display. It then clears the ID in a
 * finally block and emits the result with its notification type on results. closeSnackbar
 * dismisses the current snackbar only when its ID is still registered and its message matches.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.SnackbarHostState
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class SnackbarManagerImpl(
    override val i18n: I18n
) : SnackbarManager {
    companion object {
        private val ignoreCompetingSnackbarDuration = 3.seconds
    }

    private lateinit var connectedState: SnackbarHostState

    private val mutex = Mutex()
    /**
     * IDs that are waiting or on screen; an ID leaves this set only through clearSnackbar.
     */
    private val snackbarIds = mutableSetOf<String>()
    /**
     * Entries are overwritten but never removed, so each competing ID keeps its latest close time.
     */
    private val competingSnackbarIdsToCloseTimes = mutableMapOf<String, Instant>()
    private val _results = MutableSharedFlow<Pair<FusEnums.NotificationType, SnackbarResult>>()
    val results: Flow<Pair<FusEnums.NotificationType, SnackbarResult>> = _results.asSharedFlow()

    fun connect(snackbarHostState: SnackbarHostState) {
        connectedState = snackbarHostState
    }

    override suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult {
        mutex.withLock {
            if (snackbarIds.contains(info.id)) {
                Logger.debug("Snackbar with ID=${info.id} is already queued, ignoring the duplicate")
                return SnackbarResult.NoAction
            }
            if (info.competing && competingSnackbarIdsToCloseTimes.containsKey(info.id)) {
                val closeTime = competingSnackbarIdsToCloseTimes.getValue(info.id)
                // Example: if a snackbar closed at 10.0 s, a request at 12.5 s is dropped because
                // 13.0 >= 12.5, while a request at 13.5 s goes ahead.
                if (closeTime + ignoreCompetingSnackbarDuration >= Clock.System.now()) {
                    Logger.debug("Snackbar with ID=${info.id} has just been shown, ignoring the duplicate")
                    return SnackbarResult.NoAction
                }
            }
            snackbarIds.add(info.id)
        }

        // Wait until a host state has been connected
        while (!::connectedState.isInitialized) {
            // Polls every 100 ms with no timeout, so callers stay suspended until connect is
            // called.
            delay(100.milliseconds)
        }

        // The finally block frees the ID even when showing throws or is cancelled; otherwise that
        // ID would be rejected as a duplicate from then on.
        val result = try {
            // Up to 10 attempts, 500 ms apart.
            retry(10, 500.milliseconds) {
                connectedState.showSnackbar(info.legacyMessage)
            }.normalize()
        } finally {
            mutex.withLock {
                clearSnackbar(info)
            }
        }

        info.notificationType?.let {
            _results.emit(it to result)
        }
        return result
    }

    private fun clearSnackbar(info: SnackbarInfo) {
        Logger.debug("Closing a snackbar with ID=${info.id}")
        if (info.competing) {
            competingSnackbarIdsToCloseTimes[info.id] = Clock.System.now()
        }
        snackbarIds.remove(info.id)
    }

    override suspend fun closeSnackbar(info: SnackbarInfo) {
        if (!::connectedState.isInitialized) return
        val currentSnackbarData = connectedState.currentSnackbarData
        if (currentSnackbarData == null) return
        mutex.withLock {
            if (!snackbarIds.contains(info.id)) return
            // Checking the message keeps this from dismissing a different snackbar that happens to
            // be on screen.
            if (currentSnackbarData.message != info.legacyMessage) return
            clearSnackbar(info)
            currentSnackbarData.dismiss()
        }
    }

    /**
     * Only IllegalStateException is retried, and any other exception propagates at once. The delay
     * also runs after the last failure, before null is returned.
     */
    private suspend fun <T> retry(times: Int, delay: Duration, action: suspend () -> T): T? {
        repeat(times) {
            try {
                return action()
            } catch (e: IllegalStateException) {
                Logger.warn("Cannot show snackbar: ${e.message}")
                delay(delay)
            }
        }
        Logger.warn("Failed to show snackbar after $times attempts")
        return null
    }
}
