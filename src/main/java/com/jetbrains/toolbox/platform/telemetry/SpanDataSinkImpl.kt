package com.jetbrains.toolbox.platform.telemetry

import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.trace.Span

/**
 * A [SpanDataSink] that writes attributes and events to a [Span].
 */
internal class SpanDataSinkImpl(private val span: Span) : SpanDataSink {
    override fun <T> attribute(key: AttributeKey<T>, value: T) {
        span.setAttribute(key, value)
    }

    override fun event(name: String, block: DataSink.() -> Unit) {
        // The event gets its own attributes, separate from the span's.
        span.addEvent(name, EventDataSink().apply(block).build())
    }
}
