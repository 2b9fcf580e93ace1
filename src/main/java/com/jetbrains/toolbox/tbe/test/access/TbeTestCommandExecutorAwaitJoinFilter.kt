/*
 * Filters a stream of ApplicationsRefreshStatus values for a downstream collector, keeping only
 * completed refreshes whose reason is LOGGED_IN. Each emitted value is checked by subtype and
 * reason, then either forwarded unchanged or dropped.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason

import kotlinx.coroutines.flow.FlowCollector

// Passes on only finished or failed refreshes that were caused by a login.
class TbeTestCommandExecutorAwaitJoinFilter<T>(private val collector: FlowCollector<T>) :
    FlowCollector<T> {
  override suspend fun emit(value: T) {
    // The cast throws ClassCastException for non-status values; e.g. FinishedSuccessfully with
    // LOGGED_IN passes, while another reason fails.
    val keep =
        when (val status: ApplicationsRefreshStatus = value as ApplicationsRefreshStatus) {
          is ApplicationsRefreshStatus.Failed -> status.reason == ModelUpdateReason.LOGGED_IN
          is ApplicationsRefreshStatus.FinishedSuccessfully -> (status.reason == ModelUpdateReason.LOGGED_IN)
          else -> false
        }
    // Dropped values produce no emission, so downstream waits until a matching status arrives.
    if(keep) {
      collector.emit(value)
    }
  }
}
