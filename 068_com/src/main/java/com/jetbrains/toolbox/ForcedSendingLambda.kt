/*
 * Calls checkFUSAssistant, then sends impl's metrics only when they are non-null.
 */
package com.jetbrains.toolbox

internal class ForcedSendingLambda(private val impl: JetBrainsAnalyticsImpl) {
    suspend fun send() {
        impl.checkFUSAssistant()

        impl.metrics?.let { impl.sendMetrics(it) }
    }
}
