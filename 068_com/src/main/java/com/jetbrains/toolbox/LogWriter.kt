/*
 * Forwards each feature-usage log event to the analytics implementation's event channel instead of
 * writing it directly.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.model.lion3.LogEvent

class LogWriter(private val impl: JetBrainsAnalyticsImpl) : FeatureUsageLogWriter {
  override fun writeEvent(event: LogEvent) {
    // trySend does not suspend, so writeEvent returns at once.
    impl.logEventChannel.trySend(event)
  }
}
