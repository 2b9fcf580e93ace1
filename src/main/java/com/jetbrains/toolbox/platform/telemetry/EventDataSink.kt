/*
 * Collects attributes into an OpenTelemetry builder so that a span event can carry them. build
 * returns the finished Attributes after the block has written them.
 */
package com.jetbrains.toolbox.platform.telemetry

import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.common.AttributesBuilder
import io.opentelemetry.api.common.AttributeKey

internal class EventDataSink(
    private val attributes: AttributesBuilder = Attributes.builder(),
) : DataSink {
    override fun <T> attribute(key: AttributeKey<T>, value: T) {
        attributes.put(key, value)
    }

    fun build(): Attributes = attributes.build()
}
