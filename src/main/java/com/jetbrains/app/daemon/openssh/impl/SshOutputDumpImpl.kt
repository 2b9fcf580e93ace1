/*
 * Saves the stderr and stdout of SSH processes to files in an ssh_outputs folder under the logs
 * directory, and prunes that folder. dumpOutput builds two file names from the connection id and
 * the clock. It then launches one writer per stream on the given scope, so it returns before any
 * output is written. cleanup runs separately and removes the oldest files once the folder holds
 * more than the limit.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshOutputDump
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.warn
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.io.path.bufferedWriter
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.getLastModifiedTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Clock
import kotlin.time.toJavaInstant

/** How many saved outputs cleanup keeps (as the toolbox copy of the dump keeps). */
private const val filesCountLimit = 60

class SshOutputDumpImpl(
  logsDirectory: Path,
  private val clock: Clock,
  private val coroutineScope: CoroutineScope,
): SshOutputDump {
  /**
   * The folder is created at construction, so a failure to create it makes the constructor throw.
   */
  private val dumpDirectory: Path = logsDirectory.resolve("ssh_outputs").also { it.createDirectories() }

  fun dumpOutput(id: SshConnectionId, process: SshProcess) {
    // Each call reads the clock on its own, so the two names may carry different timestamps. The
    // .err and .out endings always keep the two names apart.
    val stderrFileName = generateFileName(id, true)
    val stdoutFileName = generateFileName(id, false)

    coroutineScope.launch {
      launch(Dispatchers.IO) { dumpFlow(dumpDirectory.resolve(stderrFileName), process.command, process.getErrorOutput()) }
      launch(Dispatchers.IO) { dumpFlow(dumpDirectory.resolve(stdoutFileName), process.command, process.getOutput()) }
    }
  }

  private suspend fun dumpFlow(file: Path, args: Array<String>, flow: Flow<String>) {
    try {
      withContext(Dispatchers.IO) {
        // The command line is written first, joined by spaces. Each collected string is then
        // written as-is, with no line break added, until the flow completes.
        file.bufferedWriter().use { writer ->
          writer.write(args.joinToString(" "))
          writer.newLine()
          flow.collect {
            writer.write(it)
          }
        }
      }
    }
    catch (e: Exception) {
      // Rethrows if the coroutine was cancelled, so cancellation spreads instead of being logged
      // as a write error.
      currentCoroutineContext().ensureActive()
      Logger.error("Failed to dump output to file: $file", e)
    }
  }

  /**
   * Removes every character that is not a letter, digit or underscore; for example, the id
   * "my-host:22" becomes "myhost22".
   */
  private fun connectionFilePrefix(sshConnectionId: SshConnectionId): String = sshConnectionId.id.replace(Regex("\\W"), "")

  private fun generateFileName(sshConnectionId: SshConnectionId, isErr: Boolean): String =
    connectionFilePrefix(sshConnectionId) + "_" + DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss_SSS")
           .format(clock.now().toJavaInstant().atZone(ZoneId.systemDefault())) +
           "." + when (isErr) {
      true -> "err"
      false -> "out"
    }

  override suspend fun cleanup() {
    Logger.debug("Cleaning up SSH process outputs")
    withContext(Dispatchers.IO) {
      try {
        val files = try {
          // These returns leave only the withContext block, so the finally below still logs the
          // end of cleanup.
          if (!Files.exists(dumpDirectory) || !Files.isDirectory(dumpDirectory)) return@withContext
          Files.list(dumpDirectory).use { it.toList() }
        }
        catch (e: Exception) {
          Logger.warn("Failed to list SSH output logs in $dumpDirectory", e)
          return@withContext
        }
        Logger.debug("Found ${files.size} files in $dumpDirectory")
        // Both .err and .out files count toward the limit. With 75 files, the 15 with the oldest
        // last-modified times are deleted. A failed deletion is logged and the loop goes on.
        if (files.size > filesCountLimit) {
          val filesToDeleteCount = files.size - filesCountLimit
          Logger.debug("Will need to delete $filesToDeleteCount files from $dumpDirectory")
          files.sortedBy { it.getLastModifiedTime() }.take(filesToDeleteCount).forEach {
            try {
              it.deleteIfExists()
            }
            catch (e: Exception) {
              Logger.warn("Failed to delete SSH output log: $it", e)
            }
          }
        }
      } finally {
        Logger.debug("SSH process outputs cleanup finished")
      }
    }
  }
}
