package com.jetbrains.app.daemon.os.process

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Runs local commands. */
object CommandRunner {
  /** The exit code of a finished command and its output (stdout and stderr together), or the failure to read it. */
  class CommandResult(val exitCode: Int, val output: Result<String>)

  /** Starts [command], reads all its output and waits for it to end. */
  suspend fun runCapturingOutput(command: List<String>): CommandResult = runInterruptible(Dispatchers.IO) {
    val process = ProcessBuilder(command).redirectErrorStream(true).start()
    val output = runCatching { process.inputStream.bufferedReader().use { it.readText() } }
    CommandResult(process.waitFor(), output)
  }
}
