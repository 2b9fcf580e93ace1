/*
 * Holds spans in memory until initExporter supplies a real SpanExporter, then sends the held spans
 * to it and passes later exports straight through. The mutex guards both the inner exporter and
 * the buffer, while the export or shutdown calls and their awaits run outside the lock. Calling
 * shutdown before any exporter is set installs an empty composite exporter, so later exports go to
 * it and initExporter fails its check.
 */
package com.jetbrains.toolbox.platform.telemetry

import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SpanExporter
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A span exporter that buffers spans until an actual exporter is set via [initExporter].
 */
internal class BootstrapSpanExporter: SuspendingSpanExporter {
    private var inner: SpanExporter? = null
    private val accumulatedSpans = mutableListOf<SpanData>()
    private val mutex = Mutex()

    suspend fun initExporter(exporter: SpanExporter) {
        val spansToSend = mutex.withLock {
            check(inner == null) { "Exporter already set, or this exporter is shutdown" }
            inner = exporter

            // The buffer is copied and then cleared under the lock, so each held span is sent once
            // and later exports cannot be added to it.
            accumulatedSpans.toMutableList().apply {
                accumulatedSpans.clear()
            }
        }

        exporter.export(spansToSend).await()
    }

    override suspend fun export(spans: Collection<SpanData>) {
        val exporter = mutex.withLock {
            inner ?: run {
                accumulatedSpans.addAll(spans)
                return
            }
        }
        exporter.export(spans).await()
    }

    override suspend fun shutdown() {
        val exporter = mutex.withLock {
            // There is nothing to shut down yet. The placeholder stops initExporter from
            // succeeding afterwards.
            inner ?: return run { inner = SpanExporter.composite() }
        }
        exporter.shutdown().await()
    }
}
