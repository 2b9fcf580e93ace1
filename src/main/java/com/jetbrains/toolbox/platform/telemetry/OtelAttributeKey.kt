/*
 * A DataKey backed by an OpenTelemetry AttributeKey, which the invoke operator reads.
 */
package com.jetbrains.toolbox.platform.telemetry

import io.opentelemetry.api.common.AttributeKey

class OtelAttributeKey<T>(internal val otelKey: AttributeKey<T>): DataKey<T>
