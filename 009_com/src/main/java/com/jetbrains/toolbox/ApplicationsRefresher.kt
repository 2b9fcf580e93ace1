/*
 * Refreshes the remote application feed, the local feed and the model, and publishes a status flow
 * that is true while a refresh runs. Requests within five minutes of the last refresh are
 * throttled unless the reason forces a refresh. Feeds are fetched remote first, then local, then
 * the model is rebuilt.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.datamodel.ModelHolder
import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import com.jetbrains.toolbox.settings.StorageManager
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class ApplicationsRefresher(
    private val locals: LocalApplications,
    private val remotes: RemoteApplicationsAccess,
    private val modelHolder: ModelHolder,
    private val storageManager: StorageManager,
    private val spaceAccountProvider: SpaceAccountProvider,
    private val timeProvider: Clock,
) {
    private val _checkingForUpdates = MutableStateFlow(CheckingForUpdatesStatus(false))
    val checkingForUpdates: StateFlow<CheckingForUpdatesStatus>
        get() = _checkingForUpdates.asStateFlow()

    /**
     * Set at construction, so non-forcing requests in the first five minutes after startup are
     * throttled.
     */
    private var myLastFeedRefresh: Instant = timeProvider.now()

    suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
        // Feed refreshes are throttled unless the reason demands an immediate one
        val nextTimeRefreshIsAllowed = myLastFeedRefresh.plus(300.toDuration(DurationUnit.SECONDS))
        // Example: SCHEDULED_UPDATE 120 seconds after the last refresh is throttled; the same
        // reason at 301 seconds runs a full refresh.
        if (reason !in listOf(
                ModelUpdateReason.CONFIG_CHANGED,
                ModelUpdateReason.USER_REQUEST,
                ModelUpdateReason.LOGGED_IN,
                ModelUpdateReason.INSTALL_VIA_LINK
            ) && timeProvider.now() < nextTimeRefreshIsAllowed
        ) {
            // Throttled window-shown and scheduled requests do nothing, while other throttled
            // reasons still update the model without fetching feeds.
            if (reason !in setOf(ModelUpdateReason.WINDOW_SHOWN, ModelUpdateReason.SCHEDULED_UPDATE)) {
                modelHolder.doExplicitRequest(reason)
            }
            return
        }

        _checkingForUpdates.value = CheckingForUpdatesStatus(true, reason)

        if (reason in setOf(
                ModelUpdateReason.USER_REQUEST,
                ModelUpdateReason.WINDOW_SHOWN,
                ModelUpdateReason.INSTALL_VIA_LINK
            )
        ) {
            storageManager.storage.update {
                it.copy(updateCheckBackoff = 0L)
            }
        }

        try {
            // Stamped before fetching, so a failed fetch still starts a new five-minute window.
            myLastFeedRefresh = timeProvider.now()
            remotes.updateRemoteFeed()
            locals.updateLocalFeed()
            modelHolder.doExplicitRequest(reason)
            if (reason == ModelUpdateReason.USER_REQUEST) {
                spaceAccountProvider.updateOrganizationDetails()
            }
        } finally {
            // In finally so the status returns to false even when a fetch throws.
            _checkingForUpdates.value = CheckingForUpdatesStatus(false)
        }
    }
}
