package com.jetbrains.toolbox.log

import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import org.tinylog.Level
import org.tinylog.core.TinylogLoggingProvider
import org.tinylog.provider.ProviderRegistry

/** Pushes what the log writers hold out to their files, before the process ends early. */
object LogFlusher {
  fun forceFlush() {
    // Every writer of the default tag takes errors, so the error level's list holds them all.
    val writers = when (val provider = ProviderRegistry.getLoggingProvider()) {
      is ToolboxLoggingProvider -> provider.getConfiguredWritersForDefaultTagAndErrorLevel(0, Level.ERROR).toList()
      is TinylogLoggingProvider -> provider.writers
      else -> emptyList()
    }
    writers.forEach { it.flush() }
    System.out.flush()
    System.err.flush()
  }
}
