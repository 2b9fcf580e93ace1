/*
 * Wraps a span so attributes and events can be written to it.
 */
@file:JvmName("SpanDataSinkImplKt")

package com.jetbrains.toolbox.platform.telemetry

import io.opentelemetry.api.trace.Span

fun Span.asDataSink(): SpanDataSink = SpanDataSinkImpl(this)
