/*
 * Runs a tool's additional install steps one by one. For each step it makes a fresh temp directory
 * and a log directory, lets every adjuster rewrite the step, then lets every adjuster rewrite each
 * command before running it through executeCommand. Adjuster cleanup and deletion of the temp
 * directory sit in a finally block, so they run whether the commands succeed, fail or are skipped.
 * executeCommand waits for each process and cancels its scope when the error output reports a
 * missing license.
 */
package com.jetbrains.toolbox.tools.additionalstep

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.feed.logic.getArguments
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import okio.FileSystem
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Runs the commands of each step, after every adjuster has prepared the step and each command
 * ("$HOME" and "$TEMP" in the arguments are replaced). A failure of a required step is rethrown.
 */
internal suspend fun applyAdditionalInstallSteps(
  adjusters: List<InstallStepAdjuster>,
  steps: List<AdditionalInstallStep>,
  toolInstance: ToolInstance,
  processLauncher: ProcessLauncher,
  fileSystem: FileSystem,
  fileUtils: FileUtils,
  intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
  previousToolInstance: ToolInstance? = null,
) {
  // Each step gets its own temp and log directory. A step that is not required and fails to
  // prepare is skipped, and the loop goes on to the next step.
  for (s in steps) {
    var step = s
    val temp = fileUtils.createTempDirectory("toolbox-temp", fileSystem)
    // The timestamp only resolves to seconds, so steps started in the same second would share a
    // name without the random UUID.
    val logDirectory = logsDirectory / ("update-${UUID.randomUUID()}-" + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now()))
    fileSystem.createDirectories(logDirectory)
    Logger.info("Using $logDirectory as log directory for post install step ${step.id}")
    // The same mappings go to the adjusters and to argument substitution, so "$HOME" and "$TEMP"
    // expand to the same values everywhere.
    val mappings = mapOf("\$HOME" to StandardPaths.home.toString(), "\$TEMP" to temp.toString())
    var preparationSuccessful = true
    // Adjusters run in list order, and each gets the step returned by the one before. A failure
    // marks preparation as failed, but the remaining adjusters still run unless the step is
    // required.
    for (adjuster in adjusters) {
      try {
        step = adjuster.adjustInstallStep(step, toolInstance, temp, logDirectory, mappings)
      } catch (e: Exception) {
        Logger.error("Failed to prepare post install step: ${e.message}")
        preparationSuccessful = false
        // For a required step, the preparation failure goes to the caller and ends the loop over
        // all steps.
        if (step.required) throw e
      }
    }
    try {
      if (!preparationSuccessful) {
        Logger.warn("Post install step ${step.id} preparation failed, skipping")
        // A continue inside the try still runs the finally block, so skipped steps are cleaned up
        // too.
        continue
      }
      for (c in step.getCommands()) {
        var command = c
        // A failing command adjuster is logged and ignored, and the command keeps the value from
        // the last adjuster that succeeded.
        for (adjuster in adjusters) {
          try {
            command = adjuster.adjustInstallStepCommand(command, toolInstance, temp, mappings)
          } catch (e: Exception) {
            Logger.warn(e, "$adjuster failed, skipping")
          }
        }
        try {
          // If a command of an optional step fails, the failure is only logged and the next
          // command runs.
          executeCommand(command, toolInstance, processLauncher, command.getArguments(mappings))
        } catch (e: Exception) {
          Logger.info("Failed to run post install step ${step.id} ${e.message}")
          if (step.required) throw e
        }
      }
    } finally {
      // Each adjuster's cleanup failure is caught on its own, so the remaining cleanups and the
      // temp deletion still happen.
      for (adjuster in adjusters) {
        try {
          adjuster.cleanupInstallStep(step, logDirectory)
        } catch (e: Exception) {
          Logger.warn(e, "$adjuster failed, skipping")
        }
      }
      fileSystem.deleteRecursively(temp)
    }
  }
}

// An empty executable runs the tool itself; a relative one resolves against the installation directory.
private suspend fun executeCommand(command: Command, toolInstance: ToolInstance, processLauncher: ProcessLauncher, arguments: List<String>) =
  coroutineScope {
    // Receives the process's error output. On the license message it cancels this coroutineScope,
    // which interrupts the blocking call inside runInterruptible.
    val onError: (String) -> Unit = { message ->
      if (message.contains("No valid license found")) {
        Logger.error("The IDE process has been terminated due to the absence of a valid license.")
        cancel()
      }
    }
    // wait = true makes each command finish before the next one starts.
    val parameters = ProcessParameters(arguments = arguments, wait = true, additionalEnvironment = command.additionalEnvironmentVariables, handleErr = onError)
    runInterruptible {
      if (command.executable.isEmpty()) {
        processLauncher.launch(ToolParameters.of(toolInstance), parameters)
      } else {
        // A relative path such as "bin/setup" resolves under the installation directory, which is
        // also the working directory.
        val executable = command.executable.toPath()
        val installationDirectory = toolInstance.channel.installationDirectory
        processLauncher.executeProcess(
          (if (executable.isAbsolute) executable else installationDirectory.resolve(executable)).toFile(),
          parameters,
          installationDirectory.toFile(),
        )
      }
    }
  }
