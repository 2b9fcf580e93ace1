package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.window.SnackbarItemsProvider
import com.jetbrains.toolbox.ui.window.SnackbarItemsSubscription
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

class SnackbarManagerImpl(override val i18n: I18n) : SnackbarManager, SnackbarItemsProvider {

    private val mutex = Mutex() // Ensures access to snackbarIds is globally synchronized

    private val snackbarIds = mutableSetOf<String>() // IDs of snackbars queued or already on screen

    /**
     * Last close time per competing snackbar ID, read by showSnackbar() to suppress quick repeats.
     */
    private val competingSnackbarIdsToCloseTimes = mutableMapOf<String, Instant>()

    private val _activeSnackbarExists = MutableStateFlow(false) // Whether there's any queued or visible snackbar

    override val activeSnackbarExists: StateFlow<Boolean> = _activeSnackbarExists

    companion object {
        /**
         * Window after a competing snackbar closes during which the same ID is not shown again.
         */
        private val ignoreCompetingSnackbarDuration = 3.seconds

    }

    // The list of consumers whose calls should be waited in showSnackbar(). Each snackbar consumer invocation is
    // expected to await for a snackbar to be dismissed or acted upon. The last consumer added should be the most
    // topmost/active UI item that pops a snackbar to the user.
    private val consumersFlow = MutableStateFlow(listOf<SnackbarEventsConsumer>())

    private val _results = MutableSharedFlow<Pair<FusEnums.NotificationType, SnackbarResult>>()
    val results: Flow<Pair<FusEnums.NotificationType, SnackbarResult>> = _results.asSharedFlow()

    override suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult {
        mutex.withLock {
            if (info.id in snackbarIds) {
                Logger.debug("Snackbar with ID=${info.id} is already queued, ignoring the duplicate")
                return SnackbarResult.NoAction
            } else if (info.competing && competingSnackbarIdsToCloseTimes.containsKey(info.id) &&
                competingSnackbarIdsToCloseTimes.getValue(info.id) + ignoreCompetingSnackbarDuration >= Clock.System.now()
            ) {
                // A competing snackbar closed within the last 3 seconds is dropped: closed at
                // t=10s, a repeat at t=12s is ignored, one at t=14s is shown.
                Logger.debug("Snackbar with ID=${info.id} has just been shown, ignoring the duplicate")
                return SnackbarResult.NoAction
            }
            snackbarIds += info.id
            _activeSnackbarExists.value = snackbarIds.isNotEmpty()
        }

        // The lock is released while the snackbar is on screen so that closeSnackbar() can proceed
        val result = try {
            doShowSnackbar(info)
        } finally {
            // Runs in finally so the ID is released even if the consumer throws or the caller is
            // cancelled; otherwise every later snackbar with this ID would be ignored as a
            // duplicate.
            mutex.withLock { clearSnackbar(info) }
        }
        // Emitted after the lock is released, and only when the consumer returned a result.
        info.notificationType?.let { _results.emit(it to result) }
        return result
    }

    // Waits for the most recently subscribed consumer and lets it show the snackbar
    @OptIn(ExperimentalCoroutinesApi::class)
    private suspend fun doShowSnackbar(info: SnackbarInfo) = consumersFlow.flatMapLatest { consumers ->
        if (consumers.isEmpty()) emptyFlow() else flowOf(consumers.last())
    }.first().showSnackbar(info)

    override fun subscribe(consumer: SnackbarEventsConsumer): SnackbarItemsSubscription {
        consumersFlow.value += consumer // add consumer so that it becomes available for showSnackbar() calls

        return SnackbarItemsSubscription {
            consumersFlow.value -= consumer // remove consumer so that it won't receive snackbars anymore
        }
    }

    override suspend fun closeSnackbar(info: SnackbarInfo): Unit = mutex.withLock {
        // Skips IDs that are not queued or shown. Calling clearSnackbar() twice for one ID, here
        // and in showSnackbar()'s finally, leaves the set unchanged but refreshes a competing
        // snackbar's close time.
        if (info.id in snackbarIds) {
            clearSnackbar(info)

            // The clearSnackbar() above shall trigger notifications to subscribers that the snackbar is not needed
            // anymore. However, it won't hurt to forcefully let all the consumers know that the snackbar is closed,
            // ensuring any of them that is responsible for the snackbar will receive the signal.
            consumersFlow.value.forEach { it.dismissSnackbar(info) }
        }
    }

    private fun clearSnackbar(info: SnackbarInfo) {
        Logger.debug("Closing a snackbar with ID=${info.id}")

        if (info.competing) {
            competingSnackbarIdsToCloseTimes[info.id] = Clock.System.now()
        }

        snackbarIds -= info.id
        _activeSnackbarExists.value = snackbarIds.isNotEmpty()
    }

}
