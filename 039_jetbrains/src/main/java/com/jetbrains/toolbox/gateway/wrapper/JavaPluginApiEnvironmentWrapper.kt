/*
 * Handles a remote environment's connection requests, keeping only the latest, and dispatches its
 * cached contents view when that view is a manual one. It also provides a retry backoff whose
 * delay grows with a failure counter and that a reset signal can cut short.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

class JavaPluginApiEnvironmentWrapper {
  private suspend fun collectConnectionRequests() {
    // collectLatest cancels a still-running handler when a newer request arrives; a null flow
    // collects nothing.
    remoteEnvironment.connectionRequest?.collectLatest(::handleConnectionRequest)
  }

  private suspend fun handleContentsView() {
    // Suspends until the cached view is ready; any view type other than a manual view is ignored.
    when (val contentView = contentsViewCache.await()) {
      is ManualEnvironmentContentsView -> {
        handleManualContentView(contentView)
      }

      else -> {

      }
    }
  }

  // Waits failCounter * 30 seconds, unless a timeout reset arrives first, which clears the counter.
  private suspend fun retryWithTimeout(failCounter: Ref.IntRef) {
    coroutineScope {
      // With a counter of 2, this waits 60 seconds.
      val delayJob = launch { delay((failCounter.element * 30).seconds) }

      val resetTimeoutJob = launch { resetTimeoutFlow.first() }

      select {
        delayJob.onJoin { resetTimeoutJob.cancel() }
        resetTimeoutJob.onJoin {
          failCounter.element = 0
          delayJob.cancel()
        }
      }
    }
  }
}
