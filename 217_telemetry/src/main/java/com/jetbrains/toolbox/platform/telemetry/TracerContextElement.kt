package com.jetbrains.toolbox.platform.telemetry

import io.opentelemetry.api.trace.Tracer

/**
 * Needed in the coroutine context; without it span creates no spans.
 */
fun Tracer.asContextElement(): TracerContextElement = TracerContextElement(this)
