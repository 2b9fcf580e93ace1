/*
 * Hands each feature-usage event to the owner's channel with a non-suspending trySend, ignoring
 * the send result.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.model.lion3.LogEvent

class LogEventWriter(private val owner: JetBrainsAnalyticsImpl) : FeatureUsageLogWriter {
  override fun writeEvent(event: LogEvent) {
    owner.logEventChannel.trySend(event)
  }
}
