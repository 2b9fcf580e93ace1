/*
 * Reacts to user-started update checks from the application manager by notifying the download
 * manager, waiting two seconds, and then reporting the check to the enterprise handler.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.network.DownloadManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.enterprise.EnterpriseApplicationHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlin.time.Duration.Companion.milliseconds

/**
 * Filters the update-check flow down to checks that are running and were started by the user,
 * and handles only the latest of them.
 */
class CreateToolboxServices5(private val applicationManager: ApplicationManagerImpl, private val downloadManager: DownloadManagerImpl, private val enterpriseApplicationHandler:EnterpriseApplicationHandler) {

  suspend operator fun invoke(scope: CoroutineScope) {
    // Suspends for as long as the status flow keeps emitting; the scope argument is not used.
    applicationManager.checkingForUpdates
      .filter { it.running && it.reason == ModelUpdateReason.USER_REQUEST }
      .collectLatest { status ->
        if (downloadManager != null) {
          enterpriseApplicationHandler?.let {
            // The first argument is always true here because the filter admits only running,
            // user-requested statuses.
            downloadManager.checkForUpdatesEnabled(status.running && status.reason == ModelUpdateReason.USER_REQUEST ,
                                                   it.applicationManager
                                                  )
          }
        }

        // collectLatest cancels this block when a newer status arrives, so a status replaced
        // within two seconds is never reported below.
        delay(2000.milliseconds)

        enterpriseApplicationHandler?.onCheckingForUpdates(
          isCheckingForUpdates = status.running,
          reason = status.reason,
          anyUpdatesAvailable = 0.milliseconds,
        )
      }
  }
}
