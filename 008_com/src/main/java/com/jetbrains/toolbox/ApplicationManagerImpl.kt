/*
 * Collects every trigger for refreshing the application list and sends each one to the injected
 * ApplicationsRefresher. The triggers are a startup launch, a background timer task and two
 * account watchers. Because the class supplies its own coroutineContext, each launch in init runs
 * in that context and is cancelled with its job. The scope's checkingForUpdates value is taken
 * straight from the refresher. Both account watchers reset lastRefreshTimestamp to 0 before they
 * refresh.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import com.jetbrains.toolbox.settings.StorageManager
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
  internal val storageManager: StorageManager,
  backgroundTaskScheduler: BackgroundTaskScheduler,
  internal val accountManager: AccountManager,
  private val applicationRefresher: ApplicationsRefresher,
  override val coroutineContext: CoroutineContext
) : ApplicationManager {
  override val checkingForUpdates: StateFlow<CheckingForUpdatesStatus> = applicationRefresher.checkingForUpdates

  init {
    launch {
      // trigger a full refresh at startup
      scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
    }
    backgroundTaskScheduler.schedule {
      // add background timer that triggers a feed refresh
      Logger.info("Feeds refresh called from Timer")
      // The timer refresh runs only when Win32Integration reports an unrestricted connection;
      // otherwise the tick is just logged.
      if (Win32Integration.isUnrestrictedConnection()) {
        scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
      } else {
        Logger.info("The connection is not unrestricted, skipping feed refresh")
      }
    }
    // A SupervisorJob parented to the scope's Job, so this collector is cancelled with the
    // scope's job.
    launch(SupervisorJob(coroutineContext[Job]) + Dispatchers.IO) {
      // debounce(1.seconds) merges a burst of auth events within one second into one.
      // collectLatest cancels a refresh still in progress when a newer event arrives.
      accountManager.authEvent
        .debounce(1.seconds)
        .collectLatest {
          Logger.debug("Refreshing application list on login/logout")
          try {
            // The timestamp is zeroed only if an account is active after the event, but the
            // refresh is scheduled either way.
            if (accountManager.jba.activeAccount.value != null) {
              storageManager.storage.update { initialStorage ->
                // TODO: what's the point to reset the storage at login?
                initialStorage.copy(
                  lastRefreshTimestamp = 0L
                )
              }
            }
            scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
          } catch (e: ResultException) {
            Logger.error(e)
          }
        }
    }

    launch {
      // onChange passes the previous and current account. Comparing ids skips updates that keep
      // the same account, while login, logout or a switch (for example null to an account) forces
      // a reset and a refresh.
      accountManager.jba.activeAccount.onChange { old, current ->
        if (old?.id != current?.id) {
          storageManager.storage.update { storage ->
            storage.copy(
              lastRefreshTimestamp = 0L
            )
          }

          scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
        }
      }
    }
  }

  override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
    applicationRefresher.scheduleApplicationsListRefresh(reason)
  }
}
