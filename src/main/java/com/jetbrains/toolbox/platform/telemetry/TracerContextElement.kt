package com.jetbrains.toolbox.platform.telemetry

import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.Tracer
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Needed in the coroutine context; without it span creates no spans.
 */
fun Tracer.asContextElement(): TracerContextElement = TracerContextElement(this)

/**
 * Carries the tracer that [span] creates spans with.
 */
class TracerContextElement(val tracer: Tracer) : AbstractCoroutineContextElement(TracerContextElement) {
  companion object Key : CoroutineContext.Key<TracerContextElement>
}

/**
 * Carries the current span, so spans started in this coroutine and its children nest under it.
 */
class SpanContextElement(val span: Span) : AbstractCoroutineContextElement(SpanContextElement) {
  companion object Key : CoroutineContext.Key<SpanContextElement>
}
