package com.jetbrains.toolbox

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.withContext
import org.tinylog.ThreadContext

/**
 * Runs [block] with [prefix] appended to the log prefix (tinylog's "prefix" thread context, which
 * the log format prints before each message), on whatever threads the block resumes on.
 */
suspend fun <T> withAppendedLogPrefix(prefix: String, block: suspend CoroutineScope.() -> T): T {
  val current = ThreadContext.get(LOG_PREFIX_KEY).orEmpty()
  return withContext(LogPrefixElement("$current$prefix "), block)
}

private const val LOG_PREFIX_KEY = "prefix"

private class LogPrefixElement(private val prefix: String) : ThreadContextElement<String?> {
  companion object Key : CoroutineContext.Key<LogPrefixElement>

  override val key: CoroutineContext.Key<LogPrefixElement> get() = Key

  override fun updateThreadContext(context: CoroutineContext): String? {
    val previous = ThreadContext.get(LOG_PREFIX_KEY)
    ThreadContext.put(LOG_PREFIX_KEY, prefix)
    return previous
  }

  override fun restoreThreadContext(context: CoroutineContext, oldState: String?) {
    if (oldState == null) ThreadContext.remove(LOG_PREFIX_KEY) else ThreadContext.put(LOG_PREFIX_KEY, oldState)
  }
}
