/*
 * Coroutine body that applies the saved statistics setting and releases the event-log lock, then
 * every five minutes records metrics, sends them and emits a heartbeat until cancelled.
 */
package com.jetbrains.toolbox

import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class AnalyticsScheduler(private val analytics: JetBrainsAnalyticsImpl) : suspend CoroutineScope.() -> Unit {
    override suspend operator fun invoke(p1: CoroutineScope) {
        val enabled = analytics.settingsManager.settings.value.statistics.enabled
        analytics.enableUnsafe(enabled)
        // The mutex must already be held here. Unlocking only after enableUnsafe means log writers
        // queued on it see the applied setting.
        analytics.eventLogFileMutex.unlock()

        delay(Duration.ofSeconds(5).toMillis())
        while (true) {
            analytics.addStates()
            analytics.addPerformance()
            analytics.addBaselineMetrics()
            analytics.backgroundSend()
            delay(Duration.ofMinutes(5).toMillis())
            analytics.heartbeat()
        }
    }
}
