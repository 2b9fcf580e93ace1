/*
 * Schedules application-list refreshes from four triggers started at construction: one immediate
 * refresh, a background task that refreshes only on an unrestricted connection, debounced
 * login/logout auth events, and changes in the active account's id. The auth-event and
 * account-change paths reset the stored lastRefreshTime to 0 before scheduling a refresh, the auth
 * path only while an account is active. All of this work lives in coroutines or tasks started from
 * init, so the class keeps no fields.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.ModelUpdateReason.LOGGED_IN
import com.jetbrains.toolbox.ModelUpdateReason.SCHEDULED_UPDATE
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.settings.StorageManager
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    storageManager: StorageManager, backgroundTaskScheduler: BackgroundTaskScheduler,
    accountManager: AccountManager, applicationRefresher: ApplicationsRefresher, coroutineScope: CoroutineScope,
) {

    init {
        coroutineScope.launch {
            applicationRefresher.scheduleApplicationsListRefresh(SCHEDULED_UPDATE)
        }

        backgroundTaskScheduler.schedule {
            Logger.info("Feeds refresh called from Timer")
            // The connection is checked inside the task on each run, so a connection that is not
            // unrestricted skips that run's refresh.
            if (Win32Integration.isUnrestrictedConnection()) {
                applicationRefresher.scheduleApplicationsListRefresh(SCHEDULED_UPDATE)
            } else {
                Logger.info("The connection is not unrestricted, skipping feed refresh")
            }
        }

        coroutineScope.launch(SupervisorJob() + Dispatchers.IO + CoroutineName("ApplicationManager.authEvent")) {
            // debounce drops an event if another follows within one second, and collectLatest
            // cancels handling still in progress when a newer event arrives.
            accountManager.authEvent.debounce(1.seconds)
                .collectLatest {
                    Logger.debug("Refreshing application list on login/logout")
                    if (accountManager.jba.activeAccount.value != null) {
                        storageManager.storage.update {
                            it.copy(lastRefreshTime = 0L)
                        }
                    }

                    applicationRefresher.scheduleApplicationsListRefresh(LOGGED_IN)
                }
        }

        coroutineScope.launch {
            val handleAccountChange: suspend (JetBrainsAccount?, JetBrainsAccount?) -> Unit = { old, account ->
                //account change due to active account, not due to data being refreshed
                if (old?.id != account?.id) {
                    storageManager.storage.update {
                        it.copy(lastRefreshTime = 0L)
                    }

                    applicationRefresher.scheduleApplicationsListRefresh(LOGGED_IN)
                }
            }

            // Because previous starts as null, the first non-null account emitted counts as a
            // change; a first emission of null does not, since both ids are null.
            var previous: JetBrainsAccount? = null
            accountManager.jba.activeAccount.collect { account ->
                handleAccountChange(previous, account)
                previous = account
            }
        }

    }
}
