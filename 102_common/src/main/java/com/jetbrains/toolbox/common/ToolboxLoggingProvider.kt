package com.jetbrains.toolbox.common

import org.tinylog.Level
import org.tinylog.configuration.Configuration
import org.tinylog.core.TinylogLoggingProvider
import org.tinylog.format.MessageFormatter
import org.tinylog.writers.Writer

/**
 * tinylog's provider with the program's own level on top: tinylog passes everything down to it
 * ("level" is trace), and only entries at [level] or above ("toolboxLevel" in the configuration,
 * changeable while running) reach the writers.
 */
class ToolboxLoggingProvider : TinylogLoggingProvider() {
  @Volatile
  var level: Level = Configuration.get("toolboxLevel")
    ?.let { name -> Level.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } }
    ?: Level.INFO

  override fun isEnabled(depth: Int, tag: String?, level: Level): Boolean =
    level.ordinal >= this.level.ordinal && super.isEnabled(depth + 1, tag, level)

  override fun log(
    depth: Int, tag: String?, level: Level, exception: Throwable?, formatter: MessageFormatter?, obj: Any?, vararg arguments: Any?,
  ) {
    if (level.ordinal >= this.level.ordinal) {
      super.log(depth + 1, tag, level, exception, formatter, obj, *arguments)
    }
  }

  override fun log(
    loggerClassName: String?, tag: String?, level: Level, exception: Throwable?, formatter: MessageFormatter?, obj: Any?, vararg arguments: Any?,
  ) {
    if (level.ordinal >= this.level.ordinal) {
      super.log(loggerClassName, tag, level, exception, formatter, obj, *arguments)
    }
  }

  /** The writers configured for untagged entries of [level] (the stack [depth] is not needed). */
  fun getConfiguredWritersForDefaultTagAndErrorLevel(depth: Int, level: Level): Collection<Writer> =
    getWriters(null, level)
}
