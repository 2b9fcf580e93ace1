package com.jetbrains.toolbox.platform.telemetry

import io.opentelemetry.sdk.trace.data.SpanData

/**
 * Equivalent to [SpanExporter], but suspending.
 */
interface SuspendingSpanExporter {
    /**
     * Returns once export finishes, with no result code to check.
     */
    suspend fun export(spans: Collection<SpanData>)
    suspend fun shutdown()
}
