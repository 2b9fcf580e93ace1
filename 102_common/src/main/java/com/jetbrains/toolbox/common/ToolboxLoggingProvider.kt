package com.jetbrains.toolbox.common

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.Level
import org.tinylog.configuration.Configuration
import org.tinylog.core.TinylogLoggingProvider
import org.tinylog.format.MessageFormatter
import org.tinylog.writers.Writer

/**
 * The program's tinylog provider: tinylog itself lets every level through to the writers, and this
 * provider drops what is below [level], the program's own level ("toolboxLevel" in the tinylog
 * configuration at start), which the settings can change while the program runs.
 */
class ToolboxLoggingProvider : TinylogLoggingProvider() {
  private val _level = MutableStateFlow(
    Configuration.get("toolboxLevel")?.let { name -> Level.entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) } }
      ?: Level.INFO
  )

  val levelFlow: StateFlow<Level> = _level.asStateFlow()

  var level: Level
    get() = _level.value
    set(value) {
      _level.value = value
    }

  /** The writers of the untagged entries (tinylog's tag index 0) at [level]. */
  fun getConfiguredWritersForDefaultTagAndErrorLevel(defaultTagIndex: Int, level: Level): Collection<Writer> =
    getWriters(null, level)

  override fun getMinimumLevel(): Level = maxOf(super.getMinimumLevel(), level)

  override fun getMinimumLevel(tag: String?): Level = maxOf(super.getMinimumLevel(tag), level)

  override fun isEnabled(depth: Int, tag: String?, level: Level): Boolean =
    level >= this.level && super.isEnabled(depth + 1, tag, level)

  override fun isEnabled(loggerClassName: String?, tag: String?, level: Level): Boolean =
    level >= this.level && super.isEnabled(loggerClassName, tag, level)

  override fun log(
    depth: Int, tag: String?, level: Level, exception: Throwable?, formatter: MessageFormatter?, obj: Any?, vararg arguments: Any?
  ) {
    if (level >= this.level) super.log(depth + 1, tag, level, exception, formatter, obj, *arguments)
  }

  override fun log(
    loggerClassName: String?, tag: String?, level: Level, exception: Throwable?, formatter: MessageFormatter?, obj: Any?, vararg arguments: Any?
  ) {
    if (level >= this.level) super.log(loggerClassName, tag, level, exception, formatter, obj, *arguments)
  }
}
