/*
 * Defines a suspending form of SpanExporter and an adapter that runs it inside a given
 * CoroutineScope. Each export or shutdown call on the adapter launches its own coroutine. It
 * returns a result code that completes when that coroutine does, and fails with the coroutine's
 * exception or cancellation.
 */
package com.jetbrains.toolbox.platform.telemetry

import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SpanExporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Equivalent to [SpanExporter], but suspending.
 */
interface SuspendingSpanExporter {
    suspend fun export(spans: Collection<SpanData>)
    suspend fun shutdown()
}

public fun SuspendingSpanExporter.asSpanExporter(scope: CoroutineScope): SpanExporter =
    object : SpanExporter {
        // Returns before the export runs. If the scope is already cancelled, the code fails with
        // that cancellation.
        override fun export(spans: Collection<SpanData>): CompletableResultCode =
            scope.launch {
                this@asSpanExporter.export(spans)
            }.toResultCode()

        // The adapter buffers nothing: each export is already handed to its own coroutine.
        override fun flush(): CompletableResultCode = CompletableResultCode.ofSuccess()

        override fun shutdown(): CompletableResultCode =
            scope.launch {
                this@asSpanExporter.shutdown()
            }.toResultCode()
    }
