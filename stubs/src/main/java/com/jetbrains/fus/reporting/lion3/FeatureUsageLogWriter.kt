// Stand-in for the usage-statistics library's writer interface: where a logger hands its events.
package com.jetbrains.fus.reporting.lion3

import com.jetbrains.fus.reporting.model.lion3.LogEvent

fun interface FeatureUsageLogWriter {
  fun writeEvent(event: LogEvent)
}
