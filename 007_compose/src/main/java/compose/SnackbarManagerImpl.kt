/*
 * Shows snackbars on a connected Compose SnackbarHostState, skips a request whose legacy message
 * is already showing, and reports whether the user pressed the action. A mutex guards the list of
 * in-flight messages. An entry is added before showing and removed in a finally block, so a failed
 * or cancelled show frees it. connect must run before showSnackbar, because the host state is
 * lateinit. Outcomes are recorded as statistics events when the info carries a notification type.
 */
package compose

import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SnackbarResult

import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manages the SnackbarHostState of the compose window.
 * Messages that are currently displayed are tracked in a list, using the legacy message
 * as a comparison factor, so the same message is not shown twice at the same time.
 */
internal class SnackbarManagerImpl(
    val statisticsManager: StatisticsManager
) : SnackbarManager {
    private lateinit var connectedState: SnackbarHostState
    private val mutex = Mutex()
    /**
     * Holds the legacy messages of snackbars still awaiting a result; an entry is added only under
     * the mutex after a contains check, so duplicates never coexist.
     */
    private val messages = mutableListOf<String>()

    fun connect(snackbarHostState: SnackbarHostState) {
        connectedState = snackbarHostState
    }

    override suspend fun showSnackbar(info: SnackbarInfo): Boolean? {
        var message: String
        // The check and the add run under one lock, so two concurrent callers with the same text
        // cannot both pass.
        mutex.withLock {
            message = info.legacyMessage

            if (!messages.contains(message)) {
                messages.add(message)
            } else {
                // return null if the message
                // will be displayed anyway
                return null
            }
        }

        // showSnackbar suspends until dismissal or action, so the entry stays in the list for the
        // whole display.
        val result = try {
            connectedState.showSnackbar(
                message,
                info.legacyActionLabel,
                when (info.duration) {
                    InAppNotificationDuration.Short -> SnackbarDuration.Short
                    InAppNotificationDuration.Long -> SnackbarDuration.Long
                    InAppNotificationDuration.Indefinite -> SnackbarDuration.Indefinite
                }
            )
        } finally {
            mutex.withLock {
                messages.remove(info.legacyMessage)
            }
        }

        // Only reached on normal completion; a thrown exception or cancellation skips statistics.
        sendStatisticsIfRequired(result, info, EventGenerator.Mouse)

        // Returns true only when the user pressed the action; a dismissal yields false.
        return result == SnackbarResult.ActionPerformed
    }

    private fun sendStatisticsIfRequired(
        snackbarResult: SnackbarResult,
        snackbarInfo: SnackbarInfo,
        eventGenerator: EventGenerator
    ) {
        // Any result other than ActionPerformed, such as a dismissal, counts as Cancel.
        val eventAction = if (snackbarResult == SnackbarResult.ActionPerformed) EventAction.Ok else EventAction.Cancel
        snackbarInfo.notificationType?.let {
            statisticsManager.event(Counters.UI.Notifications, eventGenerator + eventAction + it)
        }
    }
}
