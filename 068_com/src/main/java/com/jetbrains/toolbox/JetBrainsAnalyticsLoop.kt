package com.jetbrains.toolbox

import java.time.Duration
import kotlinx.coroutines.delay

/**
 * Background loop: after a short start-up delay, periodically collects states,
 * performance data and baseline metrics, sends them, then waits and emits a heartbeat.
 */
internal suspend fun JetBrainsAnalyticsImpl.runAnalyticsLoop(): Nothing {
    delay(Duration.ofSeconds(5L).toMillis())
    while (true) {
        dumpStates()
        dumpPerformance()
        addBaselineMetrics()
        sendMetricsInBackground()
        delay(Duration.ofMinutes(5L).toMillis())
        heartbeat()
    }
}
