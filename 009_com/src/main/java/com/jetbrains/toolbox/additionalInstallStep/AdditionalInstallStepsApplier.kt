/*
 * Runs a list of install steps for one tool instance. Each step gets its own temp directory and a
 * new log directory. The adjusters may then rewrite the step and each of its commands before the
 * commands run in order. In a finally block, the adjusters' cleanup runs and the temp directory is
 * deleted. A failure ends the whole run only when the step is required; otherwise it is logged and
 * the step or command is skipped.
 */
package com.jetbrains.toolbox.additionalInstallStep

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.createTempDirectory
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.feed.logic.getArguments
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField.DAY_OF_MONTH
import java.time.temporal.ChronoField.HOUR_OF_DAY
import java.time.temporal.ChronoField.MINUTE_OF_HOUR
import java.time.temporal.ChronoField.MONTH_OF_YEAR
import java.time.temporal.ChronoField.SECOND_OF_MINUTE
import java.time.temporal.ChronoField.YEAR
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

// Runs the handler for every adjuster; a failing adjuster is logged and skipped
private fun Iterable<InstallStepAdjuster>.forEachSafe(handler: (InstallStepAdjuster) -> Unit) {
  for (adjuster in this) {
    try {
      handler(adjuster)
    } catch (e: Exception) {
      Logger.warn(e, "$adjuster failed, skipping")
    }
  }
}

/**
 * Runs each [AdditionalInstallStep.commands] for each [AdditionalInstallStep]
 */
internal fun applyAdditionalInstallSteps(
  adjusters: Iterable<InstallStepAdjuster>,
  steps: List<AdditionalInstallStep>,
  tool: ToolInstance,
  processLauncher: ProcessLauncher,
  fileSystem: FileSystem
) {
  for (s in steps) {
    var step = s
    val temp = fileSystem.createTempDirectory("toolbox-temp")
    // The directory name is the literal prefix with a random UUID and then the local time, shaped
    // like update-<uuid>-YYYYMMDD-HHMMSS, so steps started in the same second still get distinct
    // directories.
    val logDirectory = logsDirectory.toPath().resolve(
      DateTimeFormatterBuilder()
        .appendLiteral("update-${UUID.randomUUID()}-")
        .appendValue(YEAR, 4)
        .appendValue(MONTH_OF_YEAR, 2)
        .appendValue(DAY_OF_MONTH, 2)
        .appendLiteral('-')
        .appendValue(HOUR_OF_DAY, 2)
        .appendValue(MINUTE_OF_HOUR, 2)
        .appendValue(SECOND_OF_MINUTE, 2)
        .toFormatter()
        .format(LocalDateTime.now())
    )
    fileSystem.createDirectories(logDirectory)
    Logger.info("Using $logDirectory as log directory for post install step ${step.id}")
    var preparationSuccessful = true
    // The adjusters are chained: each receives the step returned by the one before. After a
    // failure on an optional step, the remaining adjusters still run on the last good step, but
    // the step is later skipped.
    adjusters.forEach {
      try {
        step = it.adjustInstallStep(step, tool, temp, logDirectory)
      } catch (e: Exception) {
        Logger.error("Failed to prepare post install step: ${e.message}")
        preparationSuccessful = false
        if (step.required)
          throw e
      }
    }
    try {
      if (!preparationSuccessful) {
        Logger.warn("Post install step ${step.id} preparation failed, skipping")
        // The continue happens inside try, so the finally block still runs cleanup and deletes the
        // temp directory for the skipped step.
        continue
      }
      step.commands.forEach { command ->
        var command = command

        // Each adjuster rewrites the command left by the previous one; an adjuster that throws
        // leaves the command unchanged.
        adjusters.forEachSafe { command = it.adjustInstallStepCommand(command, tool, temp) }

        try {
          executeCommand(command, tool, processLauncher, temp)
        } catch (e: Exception) {
          Logger.info("Failed to run post install step ${step.id} ${e.message}")
          if (step.required)
            throw e
        }
      }
    } finally {
      // Cleanup receives the step as the last successful adjuster left it, not the original from
      // the list.
      adjusters.forEachSafe { it.cleanupInstallStep(step, logDirectory) }
      fileSystem.deleteRecursively(temp)
    }
  }
}

private fun executeCommand(command: Command, tool: ToolInstance, processLauncher: ProcessLauncher, temp: Path) {
  // runBlocking holds the calling thread until the launched process finishes or the scope is
  // cancelled.
  runBlocking {
    val scope = CoroutineScope(this@runBlocking.coroutineContext)

    // Receives the process's error output. The scope shares runBlocking's job, so cancelling it
    // interrupts the thread blocked in runInterruptible. The call then ends with a cancellation
    // exception, which the caller handles like any other command failure.
    fun onError(message: String) {
      if (message.contains("No valid license found")) {
        Logger.error("The IDE process has been terminated due to the absence of a valid license.")
        scope.cancel()
      }
    }

    runInterruptible(scope.coroutineContext) {
      val substitutions =
        mapOf("\$HOME" to StandardPaths.home.absolutePath, "\$TEMP" to temp.toString())

      val arguments = command.getArguments(substitutions)
      if (command.executable.isEmpty()) {
        // With no executable, the arguments go to a launch of the tool itself, with a
        // pseudo-terminal and input enabled.
        processLauncher.launch(
          ToolParameters.of(tool),
          ProcessParameters(
            arguments = arguments,
            usePty = true,
            supportInput = true,
            environment = command.additionalEnvironmentVariables,
            outputHandler = {},
            errorHandler = ::onError
          ),
        )
      } else {
        val executablePath = command.executable.toPath()

        // use 'as is' if the executable is an absolute path
        // or relate it to the current installation directory
        val executable =
          if (executablePath.isAbsolute) executablePath else tool.channel.installationDirectory.resolve(
            executablePath
          )
        // Relative paths resolve against the installation directory, so bin/setup becomes
        // <installationDirectory>/bin/setup. That directory is also the working directory, and
        // standard output is discarded.
        processLauncher.processes
          .executeProcessAndWait(
            file = executable.toFile(),
            arguments = arguments,
            workingDirectory = tool.channel.installationDirectory.toFile(),
            outputHandler = {},
            errorHandler = ::onError,
            environment = command.additionalEnvironmentVariables,
          )
      }
    }
  }
}
