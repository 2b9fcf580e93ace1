/*
 * Builds MDCContext coroutine elements holding either a nested log prefix under the "prefix" key
 * or a copy of an MDC map, so SLF4J log lines written inside coroutines carry that data.
 */
package com.jetbrains.toolbox.platform.logging

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.slf4j.MDCContext
import org.slf4j.MDC

fun logPrefixContext(prefix: String): CoroutineContext.Element = MDCContext(mapOf("prefix" to "$prefix > "))

suspend fun <T> withAppendedLogPrefix(prefix: String, block: suspend CoroutineScope.() -> T): T {
  val newPrefix = prefix + " > "
  // An outer prefix "a > " with prefix "b" becomes "a > b > "; with no MDCContext or no prefix
  // entry it is just "b > ". The new element holds only the prefix key.
  val mdcContext = coroutineContext[MDCContext]?.contextMap?.get("prefix")
    ?.let { MDCContext(mapOf("prefix" to it + newPrefix)) }
    ?: run { MDCContext(mapOf("prefix" to newPrefix)) }
  return withContext(mdcContext, block)
}


/**
 * Snapshots the calling thread's MDC map at call time.
 */
fun currentMdcContext(): CoroutineContext.Element = MDCContext(MDC.getCopyOfContextMap())


fun CoroutineContext.mdcContext(): CoroutineContext.Element {
  // Copies the map of this context's MDCContext, or falls back to an empty map when there is none.
  val mdcContext = get(MDCContext)?.contextMap?.let { MDCContext(it.toMap()) }
  return mdcContext ?: MDCContext(emptyMap())
}
