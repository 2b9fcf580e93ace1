/*
 * Builds the default hook runner, which starts the hook as an OS process on the IO dispatcher and
 * reports launch errors, a missing PowerShell and nonzero exit codes as failed Results. On Windows
 * a .ps1 path runs through PowerShell from the finder, and any other path runs directly. In both
 * cases the settings path is the last argument.
 */
package com.jetbrains.toolbox.enterprise.hooks

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.platform.os.win.utils.PowershellFinder
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/** Runs the hook at executablePath with the settings file path as its argument. */
typealias SettingsChangedHookScriptExecutor = suspend (executablePath: String, settingsPath: String) -> Result<Unit>

/**
 * Returns the default executor: it runs the hook script as a separate OS process, and suspends
 * until the process finishes or the current coroutine is cancelled.
 */
fun defaultSettingsChangedHookScriptExecutor(powershellFinder: PowershellFinder?): SettingsChangedHookScriptExecutor =
  { executablePath, settingsPath ->
    withContext(Dispatchers.IO) {
      val expandedExecutablePath = ExpandablePath(executablePath).expanded.toString()

      // The .ps1 test looks at the path as given, not at the expanded one.
      val command = if (Os.isWindows && executablePath.endsWith(".ps1")) {
        val powershellPath = powershellFinder?.getLocation()
        if (powershellPath == null) {
          Logger.warn("Failed to find PowerShell executable path for the settings-changed hook")
          // No process is started here, and the caller gets a failure rather than an exception.
          return@withContext Result.failure(IllegalStateException("Failed to find PowerShell"))
        }
        listOf(powershellPath, "-NoLogo", "-NoProfile", "-NonInteractive", "-File", expandedExecutablePath, settingsPath)
      }
      else {
        listOf(expandedExecutablePath, settingsPath)
      }

      Logger.debug("Starting the settings-changed hook. Command: $command")

      val process = try {
        ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
      }
      catch (e: Exception) {
        Logger.error(e, "Error starting the settings-changed hook $expandedExecutablePath")
        return@withContext Result.failure(e)
      }

      try {
        // Stderr is read to the end before waitFor, so the child cannot block on a full pipe.
        // runInterruptible lets cancellation interrupt these blocking calls.
        val stderr = runInterruptible { process.errorStream.bufferedReader().readText() }
        val exitCode = runInterruptible { process.waitFor() }
        if (exitCode != 0) {
          // Only the first 4096 characters of stderr go into the message.
          val message = "The settings-changed hook $expandedExecutablePath exited with code $exitCode. Stderr: ${stderr.take(4096)}"
          Logger.error(message)
          return@withContext Result.failure(RuntimeException(message))
        }

        Logger.debug("The settings-changed hook $expandedExecutablePath finished successfully")
        Result.success(Unit)
      }
      catch (e: CancellationException) {
        // The process is killed before rethrowing, so it is not left running and cancellation
        // still reaches the caller.
        process.destroyForcibly()
        Logger.error("The settings-changed hook $expandedExecutablePath was cancelled (likely timed out)")
        throw e
      }
      catch (e: Exception) {
        // Other errors while reading or waiting also kill the process, but they are returned as a
        // failure.
        process.destroyForcibly()
        Logger.error(e, "Error executing the settings-changed hook $expandedExecutablePath")
        Result.failure(e)
      }
    }
  }
