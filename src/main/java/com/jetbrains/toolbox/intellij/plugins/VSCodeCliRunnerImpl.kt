/*
 * Works out the executable of a tool instance and runs it with the command's arguments through
 * ProcessRunner on the IO dispatcher. The outcome becomes a Boolean: false when neither a CLI nor
 * a launch command is known, or when the process call throws.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * Runs the tool's CLI command (its launch command where it has none) from its installation
 * directory and waits for it to exit.
 */
class VSCodeCliRunnerImpl(private val processRunner: ProcessRunner) : VSCodeCliRunner {
  override suspend fun runVSCodeCLICommand(toolInstance: ToolInstance, command: VSCodeCommand): Boolean {
    val tool = toolInstance.tool
    val cli = (tool.cliCommandDefault ?: tool.launchCommandDefault)?.let { toolInstance.channel.installationDirectory.resolve(it) }
    if (cli == null) {
      Logger.warn("Cannot determine the CLI command of ${tool.toolId}")
      return false
    }
    return try {
      withContext(Dispatchers.IO) { processRunner.executeProcessAndWait(cli.toFile(), command.arguments) }
      // Success here means executeProcessAndWait returned without throwing.
      true
    } catch (e: Exception) {
      // After cancellation this throws CancellationException, so the cancellation spreads instead
      // of being logged and turned into false.
      currentCoroutineContext().ensureActive()
      Logger.warn(e, "$cli ${command.arguments} failed")
      false
    }
  }
}
