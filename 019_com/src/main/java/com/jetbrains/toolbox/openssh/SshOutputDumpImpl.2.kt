/*
 * Writes an SSH process's stdout and stderr to timestamped files in an ssh_outputs folder under
 * the logs directory, and keeps the number of those files bounded. Construction creates the
 * folder, runs one cleanup at once, then registers cleanup as a relaxed repeating background task
 * on the given scope. dumpOutput starts two IO coroutines, one per stream, and each writes a
 * command header and then every line the flow emits.
 */
package com.jetbrains.toolbox.openssh

import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock
import kotlinx.datetime.toJavaInstant
import org.tinylog.kotlin.Logger

class SshOutputDumpImpl(
  logsDirectory: Path,
  backgroundTaskScheduler: BackgroundTaskScheduler,
  private val clock: Clock,
  private val coroutineScope: CoroutineScope
) {

  private val dumpDirectory = logsDirectory.resolve("ssh_outputs").also(Files::createDirectories)

  init {
    // Runs cleanup at once so files left by earlier runs are trimmed before the first scheduled
    // pass.
    cleanup()
    backgroundTaskScheduler.scheduleRepeatingTask(
      coroutineScope,
      BackgroundTaskScheduler.TaskSchedule.Relaxed(minCleanupDelay, maxCleanupDelay)
    ) { cleanup() }
  }

  fun dumpOutput(id: SshConnectionId, process: SshProcess) {
    // Names are built on the calling thread, so their timestamps reflect when dumpOutput was
    // called rather than when the coroutines start.
    val stderrFileName = generateFileName(id, isErr = true)
    val stdoutFileName = generateFileName(id, isErr = false)
    coroutineScope.launch {
      launch(Dispatchers.IO) {
        dumpFlow(
          dumpDirectory.resolve(stderrFileName),
          process.command,
          process.getErrorOutput(),
        )
      }
      launch(Dispatchers.IO) {
        dumpFlow(
          dumpDirectory.resolve(stdoutFileName),
          process.command,
          process.getOutput(),
        )
      }
    }
  }

  private suspend fun dumpFlow(file: Path, args: Array<String>, flow: Flow<String>) {
    try {
      withContext(Dispatchers.IO) {
        Files.newBufferedWriter(file, Charsets.UTF_8).use {
          it.write(args.joinToString(prefix = "Command: ", separator = ", ", postfix = "\n"))
          // collect suspends until the process's flow completes, so the file stays open for the
          // life of the stream.
          flow.collect { line -> it.append(line).append('\n') }
        }
      }

    } catch (e: Exception) {
      // Throws again if the scope was cancelled, so cancellation is not logged as a write failure.
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Failed to dump output to file: $file")
    }
  }

  /**
   * Drops every non-word character, so "user@host:22" becomes "userhost22".
   */
  private fun connectionFilePrefix(id: SshConnectionId): String = id.id.replace("\\W".toRegex(), "")

  private fun generateFileName(id: SshConnectionId, isErr: Boolean): String {
    val formatter = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss_SSS")
    // Timestamps use the system default zone down to milliseconds, giving names like
    // "userhost22_<timestamp>.err".
    val dateStr = clock.now().toJavaInstant().atZone(ZoneId.systemDefault()).format(formatter)
    return "${connectionFilePrefix(id)}_${dateStr}.${if (isErr) "err" else "out"}"
  }

  // Deletes the oldest dump files once there are more than filesCountLimit of them
  private fun cleanup() {
    Logger.debug("Cleaning up SSH process outputs")
    try {
      val list = try {
        if (!Files.exists(dumpDirectory) || !Files.isDirectory(dumpDirectory)) {
          // Returning here still runs the finally block, so the finished message is always logged.
          return
        }
        Files.list(dumpDirectory).use { it.toList() }
      } catch (e: Exception) {
        Logger.warn(e, "Failed to list SSH output logs in $dumpDirectory")
        return
      }

      Logger.debug("Found ${list.size} files in $dumpDirectory")

      if (list.size > filesCountLimit) {
        val diff = list.size - filesCountLimit
        Logger.debug("Will need to delete $diff files from $dumpDirectory")
        // With 3 files over the limit, diff is 3, and the 3 least recently modified files are
        // deleted.
        list.sortedBy { Files.getLastModifiedTime(it).toInstant().toEpochMilli() }.take(diff).forEach { path ->
          try {
            // Each deletion is caught on its own, so one failure does not stop the remaining
            // deletions.
            Files.deleteIfExists(path)
          } catch (e: Exception) {
            Logger.warn(e, "Failed to delete SSH output log: $path")
          }
        }
      }
    } finally {
      Logger.debug("SSH process outputs cleanup finished")
    }
  }
}
