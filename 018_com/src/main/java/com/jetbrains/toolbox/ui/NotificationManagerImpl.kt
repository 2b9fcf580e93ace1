/*
 * Turns a stream of progress events for one tool into localized UI items and keeps them in a
 * shared observable list for as long as that stream runs. showCWMProgressNotification registers
 * the mapped flow and cancel callback under a random UUID, then suspends until the source emits
 * Finished or completes, and finally removes that entry. Observers of clientProgressList collect
 * each entry's progressFlow themselves, so the mapping runs only while they collect.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ProgressNotification
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger
import java.util.UUID

class NotificationManagerImpl(
    private val i18n: StateFlow<I18n>,
    private val scope: CoroutineScope,
) : NotificationManager {

    /**
     * A list of notifications that should be shown to the user.
     */
    val clientProgressList: MutableStateFlow<List<Pair<UUID, CWMNotification>>> =
        MutableStateFlow(listOf())

    override suspend fun showCWMProgressNotification(
        toolNameWithVersion: String,
        progress: Flow<ProgressNotification>,
        onCancel: () -> Unit,
    ) {
        Logger.info("Showing progress notification for $toolNameWithVersion")
        // The generated UUID allows us to always remove a notification if needed.
        val uuid = UUID.randomUUID()
        // mapNotNull is lazy: nothing here runs until the UI collects the flow, and Finished
        // events are dropped rather than shown.
        val cwmProgressFlow = progress.mapNotNull { notification ->
            when (notification) {
                is ProgressNotification.InProgress -> {
                    Logger.debug("Received InProgress item for $toolNameWithVersion")
                    // i18n.value is read per emission, so a language switch affects later items
                    // but not earlier ones.
                    val localizedTitle = notification.title.localize(i18n.value)
                    // For example, tool "Tool 1.0" with a title localizing to "Downloading" gives
                    // "Tool 1.0 · Downloading"; an empty localized title gives just "Tool 1.0".
                    val title = if (localizedTitle.isEmpty()) {
                        toolNameWithVersion
                    } else {
                        "$toolNameWithVersion · $localizedTitle"
                    }
                    CWMNotification.ProgressItem(
                        header = i18n.value.tr("Starting Code With Me session…"),
                        title = title,
                        progress = notification.progress?.let { ActionProgressViewModelImpl(it, i18n) },
                        isCancelable = notification.isCancelable,
                    )
                }

                is ProgressNotification.Finished -> null
            }
        }
        // update retries its lambda atomically, so concurrent calls do not lose each other's
        // entries.
        clientProgressList.update { it + (uuid to CWMNotification(cwmProgressFlow, onCancel)) }
        // This second, separate collection of progress is what keeps the caller suspended; it
        // stops at the first Finished.
        progress
            .takeWhile { it !is ProgressNotification.Finished }
            .collect() // The termination is handled only when the progress[notification] flow has finished.
        Logger.info("Finished progress notification for $toolNameWithVersion")
        // Filtering by this call's UUID removes only its own entry, leaving entries from other
        // concurrent calls in place.
        clientProgressList.update { it.filter { pair -> pair.first != uuid } }
    }

    companion object {
        data class CWMNotification(
            /**
             * A [Flow] containing the data of the notification.
             */
            val progressFlow: Flow<ProgressItem>,
            /**
             * The action to run when the user cancels the notification.
             */
            val onCancel: () -> Unit,
        ) {
            data class ProgressItem(
                val header: String,
                val title: String,
                val progress: ActionProgressViewModel?,
                private val isCancelable: Boolean,
            )
        }
    }
}
