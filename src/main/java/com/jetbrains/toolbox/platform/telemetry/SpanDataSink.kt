/*
 * A DataSink for a span that can also record named events.
 */
package com.jetbrains.toolbox.platform.telemetry

interface SpanDataSink: DataSink {
    fun event(name: String, block: DataSink.() -> Unit)
}
