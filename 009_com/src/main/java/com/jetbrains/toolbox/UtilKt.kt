/*
 * Helpers that pick the platform's log folder, shut the app down after a short window for saving
 * statistics, and match values against a filter without regard to case.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.manager.StatisticsManager
import java.io.File
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

val logsDirectory: File = if (OS.isMac()) {
  StandardPaths.home / "Library" / "Logs" / "JetBrains" / "Toolbox"
}
else {
  StandardPaths.appLocalDataLocationFile / "logs"
}

/**
 * exitProcess ends the JVM one second after the save is launched, whether or not saving has
 * finished, so this function never returns.
 */
suspend fun exitGracefully(statisticsManager: StatisticsManager, reason: String): Nothing = withContext(SupervisorJob() + Dispatchers.IO) {
  Logger.info("Shutting down. Reason: $reason")

  launch {
    statisticsManager.saveStatsToDisk()
  }

  // Give the launched job a moment before halting the JVM.
  delay(1.seconds)
  exitProcess(0)
}

/**
 * An empty filter matches every value; for example, filter "box" matches "Toolbox".
 */
fun valueMatches(value: String, filter: String) = filter.isEmpty() || value.contains(filter, ignoreCase = true)
