package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.slf4j.MDCContext
import okio.Path
import org.slf4j.MDC

fun logPrefixContext(prefix: String?): CoroutineContext.Element {
  if (prefix == null) {
    // MDCContext() captures the current thread's MDC map, so a null prefix keeps existing entries
    // rather than clearing them.
    return MDCContext()
  } else {
    // Any existing "prefix" entry is overwritten; e.g. "sync" is stored as "sync > ".
    val contextMap = MDC.getCopyOfContextMap().orEmpty() + mapOf("prefix" to "$prefix > ")
    return MDCContext(contextMap)
  }
}

private suspend fun <T> withNewLogPrefix(prefix: String?, block: suspend CoroutineScope.() -> T): T {
  return withContext(logPrefixContext(prefix), block)
}

/**
 * Push the given prefix into the context, so it will be prepended to all log entries logged within this context.
 */
suspend fun <T> withAppendedLogPrefix(prefix: String, block: suspend CoroutineScope.() -> T): T {
  val parentContext = coroutineContext[MDCContext]
  // Parent "a > " plus "b" gives "a > b", which is then stored as "a > b > ".
  val newPrefix = parentContext?.contextMap?.get("prefix")?.let { "$it$prefix" } ?: prefix
  return withNewLogPrefix(newPrefix, block)
}

suspend fun currentMdcContext(): CoroutineContext = coroutineContext.currentMdcContext()

/**
 * Returns the MDC coroutine context based on the current context, or [EmptyCoroutineContext] if there is none.
 *
 * This is useful for cases where default dispatchers need to be overridden by another dispatcher (e.g. such as executing
 * a blocking call under a thread pool executor for which we have a custom dispatcher), but we don't want to lose any
 * context that may have been set for the MDC mapping (e.g. [withAppendedLogPrefix]).
 */
fun CoroutineContext.currentMdcContext(): CoroutineContext = get(MDCContext) ?: EmptyCoroutineContext

fun getLogsDirectory(): Path = LogsDirectory

/**
 * On macOS the standard per-user Library/Logs location is used; elsewhere logs live under the data
 * location.
 */
private val LogsDirectory: Path = if (OS.isMac()) {
  StandardPaths.home / "Library" / "Logs" / "JetBrains" / "Toolbox"
}
else {
  StandardPaths.toolboxDataLocation / "logs"
}

private val RemoteDevStartupLogsDirectory: Path = LogsDirectory / "RemoteDevStartupLogs"
