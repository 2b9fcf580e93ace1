/*
 * Receives typed OpenTelemetry attributes, and each value must match its key's type.
 */
package com.jetbrains.toolbox.platform.telemetry

import io.opentelemetry.api.common.AttributeKey

interface DataSink {
    fun <T> attribute(key: AttributeKey<T>, value: T)
}
