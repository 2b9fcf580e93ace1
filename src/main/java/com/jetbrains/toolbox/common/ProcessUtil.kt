/*
 * Captures thread dumps of running JVM processes by launching jstack with its output redirected to
 * a file. getThreadDumpOfProcesses loops over the handles and names each output file with
 * nameGenerator. It stops at the first failed result and returns it. dumpProcessThreads runs a
 * single jstack with a ten-second limit inside an interruptible blocking call.
 */
package com.jetbrains.toolbox.common

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runInterruptible
import okio.Path
import org.tinylog.kotlin.Logger

object ProcessUtil {
  suspend fun getThreadDumpOfProcesses(
    jstackBin: Path,
    jstackOutputDir: Path,
    nameGenerator: (ProcessHandle) -> String,
    vararg processHandles: ProcessHandle
  ): Result<Unit> {
    for (processHandle in processHandles) {
      val outputFile = jstackOutputDir.resolve(nameGenerator(processHandle))
      val jstackResult = dumpProcessThreads(
        jstackBin,
        outputFile,
        processHandle
      )
      // Only a timeout produces a failure here; a nonzero exit code is just logged and the loop
      // continues.
      jstackResult.onSuccess { exitCode ->
        Logger.info("Jstack for pid ${processHandle.pid()} finished with exit code: $exitCode")
      }
      jstackResult.onFailure {
        Logger.error(it)
        return Result.failure(it)
      }
    }

    return Result.success(Unit)
  }

  suspend fun dumpProcessThreads(jstackBin: Path, outputFile: Path, processHandle: ProcessHandle): Result<Int> {
    Logger.info("Running jstack for process $processHandle")
    val pid = processHandle.pid()

    val processBuilder = ProcessBuilder(jstackBin.toString(), "-l", "-e", pid.toString())
    processBuilder.redirectOutput(outputFile.toFile())
    processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT)

    return runInterruptible {
      val jstackProcess = processBuilder.start()
      try {
        val completedInTime = jstackProcess.waitFor(10, TimeUnit.SECONDS)

        if (completedInTime) {
          Result.success(jstackProcess.exitValue())
        } else {
          Result.failure(Exception("Jstack for pid $pid didn't finish in time"))
        }
      } finally {
        // Kills a jstack process still running after a timeout or an interruption, so it does not
        // outlive this call.
        if (jstackProcess.isAlive) jstackProcess.destroyForcibly()
      }
    }
  }
}
