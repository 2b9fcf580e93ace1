package com.jetbrains.toolbox.platform.telemetry

import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.context.Context
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Wraps [block] inside a [span] and a [coroutineScope]
 */
suspend fun <T> spanCoroutineScope(
  name: String,
  block: suspend SpanDataSink.(CoroutineScope) -> T,
): T {
  // The span is outermost, so it ends only after coroutineScope has waited for every child
  // launched in block.
  return span(name) {
    coroutineScope {
      block(this@coroutineScope)
    }
  }
}

/**
 * Ensures that a coroutine span is setup correctly so that any child launches of spans
 * will be located under this span.
 */
suspend fun <T> span(
  name: String,
  block: suspend SpanDataSink.() -> T,
): T {

  // get a tracer context from the coroutine context
  // if there isn't one execute the [block] with an invalid span (the span wont be created and the [block]
  // will still be executed
  val tracer = coroutineContext[TracerContextElement] ?: return Span.getInvalid().asDataSink().block()

  // get the parent span from the coroutine context
  val parentSpan = coroutineContext[SpanContextElement]?.span

  // create a new builder from the tracer
  val spanBuilder = tracer.tracer.spanBuilder(name)

  // The parent comes only from the coroutine context, never from the thread's current
  // OpenTelemetry context.
  if (parentSpan != null) {
    // if there is a parent span from the coroutine context use it as parent
    spanBuilder.setParent(Context.root().with(parentSpan))
  }
  else {
    // otherwise we create a new root span that is not connected to any other span
    spanBuilder.setNoParent()
  }

  // Started before the try, so a failing startSpan leaves no span to end.
  val span = spanBuilder.startSpan()

  val dataSink = span.asDataSink()

  try {
    // make a new coroutine context that contains the newly created span as the current span and a new coroutine
    // name (this only affects the debugger)
    return withContext(SpanContextElement(span) + CoroutineName(name)) {
      // execute the block inside of the new coroutine
      // all coroutine launches inside [block] will have access to the span
      // in their coroutine context and be able to get the span as parent to their launched spans
      dataSink.block()
    }
  }
  catch (ex: Throwable) {
    // ensure we are in an active context (see documentation of ensureActive)
    coroutineContext.ensureActive()
    // record the exception in the span
    span.recordException(ex)
    // Reached only while the caller is still active; on cancellation ensureActive throws a
    // CancellationException first, so cancelled work is not recorded as an error.
    span.setStatus(StatusCode.ERROR)
    // don't swallow the exception
    throw ex
  }
  finally {
    // Ensure that the span is always finished
    span.end()
  }
}

/**
 * Creates a [spanCoroutineScope] inside a [CoroutineScope.launch]
 */
fun CoroutineScope.spanLaunch(
  name: String,
  extraContext: CoroutineContext = EmptyCoroutineContext,
  block: suspend SpanDataSink.(CoroutineScope) -> Unit,
) = launch(extraContext) {
  // The launched coroutine inherits this scope's span element, so its span nests under the
  // launcher's span unless extraContext supplies another.
  spanCoroutineScope(name) {
    block(it)
  }
}

/**
 * Creates a single span event / marker in the span data sink
 *
 * @param ds the data sink that records the event
 * @param name the name of the event
 * @param attributeBuilder a function used to further customize the span and add attributes to the span
 */
fun event(
  ds: SpanDataSink,
  name: String,
  attributeBuilder: DataSink.() -> Unit = {},
) {
  ds.event(name, attributeBuilder)
}
