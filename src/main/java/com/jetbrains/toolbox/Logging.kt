/*
 * Prunes the logs folder off the main thread. It deletes this process's leftover heap dump and
 * error log, keeps only the two newest .hprof dumps, and removes any file older than 14 days. It
 * then clears stdout/stderr capture files older than 48 hours.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.div
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

fun cleanupLogsFolder(dir: File) {
  assertNotMainThread("java.io.File.canonicalPath|lastModified|delete()")
  // These names carry the current pid, so only files from an earlier run that reused this pid can
  // match.
  try {
    // wipe out previous out of memory (just in case wipe error reports)
    (dir / "toolbox-oom-${ProcessHandle.current().pid()}.hprof").delete()
    (dir / "toolbox-error-${ProcessHandle.current().pid()}.log").delete()
  }
  catch (c: CancellationException) {
    // Cancellation is rethrown so coroutine cancellation is not swallowed by the catch-all below.
    throw c
  }
  catch (t: Throwable) {
    // ignore
  }

  // The prefix comes from logsDirectory, not dir, and excludes toolbox.log plus any file whose
  // path starts with it, such as a toolbox.log.1.
  val toolboxLog = logsDirectory.resolve("toolbox.log").toFile().canonicalPath


  try {
    // check for old OOMError dumps and delete them
    val allLogFiles = dir
      .walkBottomUp()
      .filterNot {
        it.canonicalPath.startsWith(toolboxLog)
      }
      .map { file ->
        file to try {
          Instant.fromEpochMilliseconds(file.lastModified())
        }
        catch (c: CancellationException) {
          throw c
        }
        catch (t: Throwable) {
          // An unreadable timestamp falls back to now, so that file looks fresh and escapes the
          // 14-day rule in this run.
          Clock.System.now()
        }
      }

    // Newest first, drop(2) keeps the two latest dumps; with five dumps, three are deleted.
    allLogFiles
      .filter { it.first.name.endsWith(".hprof") }
      .sortedByDescending { it.second }
      .drop(2)
      .forEach {
        Logger.info("Removing stale memory dump: ${it.first}...")
        try {
          it.first.delete()
        }
        catch (c: CancellationException) {
          throw c
        }
        catch (_: Throwable) {

        }
      }

    // This list is still the full walk, so it can include directories, which delete() only removes
    // when empty.
    allLogFiles.filter { Clock.System.now() - it.second > 14.days }
      .forEach {
        Logger.info("Removing stale file under logs: ${it.first}...")
        try {
          it.first.delete()
        }
        catch (c: CancellationException) {
          throw c
        }
        catch (_: Throwable) {

        }
      }

    cleanupOldStdOutputFiles()
  }
  catch (t: Throwable) {
    Logger.warn(t, "Failed to cleanup logs dir. ${t.message}")
  }
}

/**
 * 1000 * 60 * 60 * 48 = 172,800,000 ms.
 */
private const val MAX_OLD_OS_LOG_FILE_AGE_MILLIS: Long = 1000L * 60 * 60 * 48 // 48 hours

/**
 * Removes outdated -stderr.txt and -stdout.txt files from the toolbox logs directory
 **/
fun cleanupOldStdOutputFiles() {
  assertNotMainThread("java.io.File.lastModified|delete()|listFiles()")
  try {
    // orEmpty covers listFiles returning null when the directory is missing or unreadable.
    val filesInLogsDirectory = logsDirectory.toFile().listFiles().orEmpty()

    filesInLogsDirectory
      .forEach { file ->
        val fileName = file.name
        if (fileName.endsWith("-stderr.txt", true) || fileName.endsWith("-stdout.txt", true)) {
          val now = Clock.System.now().toEpochMilliseconds()
          if (now - file.lastModified() > MAX_OLD_OS_LOG_FILE_AGE_MILLIS) {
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
