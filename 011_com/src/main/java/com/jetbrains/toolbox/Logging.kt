/*
 * Prunes log directories off the main thread. cleanupLogsFolder first removes this process's OOM
 * dump and error log. It then walks the directory, keeps the two newest .hprof dumps, and deletes
 * anything older than 14 days. Last, it calls cleanupOldStdOutputFiles, which removes
 * stdout/stderr capture files older than two days. A failed delete is skipped, while cancellation
 * is rethrown.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.div
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

fun cleanupLogsFolder(dir: File) {
  assertNotMainThread("java.io.File.canonicalPath|lastModified|delete()")

  // Delete known local dump files
  try {
    // The pid ties these names to the running process, so dumps left by other processes are
    // handled by the age and count rules below.
    val pid = ProcessHandle.current().pid()
    ((dir / "toolbox-oom-$pid.hprof").delete())
    ((dir / "toolbox-error-$pid.log").delete())
  }
  catch (c: CancellationException) {
    throw c
  }
  catch (t: Throwable) {
    //noop
  }

  // The main log file and its backups are never deleted here
  val toolboxLog = getLogsDirectory().resolve("toolbox.log").toFile().canonicalPath

  try {
    // Delete
    // 1. OOM dumps, keeping 2 latest
    // 2. log files older than 2 weeks
    val allLogFiles = dir.walkBottomUp()
      .filterNot { it.canonicalPath.startsWith(toolboxLog) }
      .map {
        val lastModified = try {
          Instant.fromEpochMilliseconds(it.lastModified())
        }
        catch (c: CancellationException) {
          throw c
        }
        catch (t: Throwable) {
          // If the timestamp can't be read, the file counts as brand new. It is then never old
          // enough to delete, and it sorts as the newest dump.
          Clock.System.now()
        }
        it to lastModified
      }

    val staleDumps = allLogFiles
      .filter { (file, _) -> file.name.endsWith(".hprof") }
      .sortedByDescending { (_, lastModified) -> lastModified }
      .drop(2)
    for ((file, _) in staleDumps) {
      Logger.info("Removing stale memory dump: $file...")
      try {
        file.delete()
      }
      catch (c: CancellationException) {
        throw c
      }
      catch (t: Throwable) {
        // noop
      }
    }

    val twoWeeksOldLogFiles = allLogFiles
      .filter { (_, lastModified) -> (Clock.System.now() - lastModified) > 14.toDuration(DurationUnit.DAYS) }
    for ((file, _) in twoWeeksOldLogFiles) {
      Logger.info("Removing stale file under logs: $file...")
      try {
        file.delete()
      }
      catch (c: CancellationException) {
        throw c
      }
      catch (t: Throwable) {
        // noop
      }
    }

    cleanupOldStdOutputFiles()
  }
  catch (t: Throwable) {
    Logger.warn(t, "Failed to cleanup logs dir. ${t.message}")
  }
}

fun cleanupOldStdOutputFiles() {
  assertNotMainThread("java.io.File.lastModified|delete()|listFiles()")

  try {
    // listFiles returns null when the path is not a readable directory, and the loop then does
    // nothing.
    val files = getLogsDirectory().toFile().listFiles() ?: emptyArray()
    for (file in files) {
      if (file.name.endsWith("-stderr.txt", ignoreCase = true) || file.name.endsWith("-stdout.txt", ignoreCase = true)) {
        // 2 days in milliseconds
        if (Clock.System.now().toEpochMilliseconds() - file.lastModified() > 172_800_000L) {
          Logger.debug("Standard output file '$file' is too old, deleting it")
          if (!file.delete()) {
            Logger.info("Unable to delete standard output file '$file', probably it's still in use")
          }
        }
      }
    }
  }
  catch (t: Throwable) {
    Logger.warn(t, "Failed to cleanup logs directory")
  }
}
