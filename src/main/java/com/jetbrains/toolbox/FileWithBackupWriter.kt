/*
 * Acts as a tinylog Writer. Before it writes, it rotates an oversize log into a .zip, and it
 * routes entries by their "logfile" context value. At construction the main FileWriter is built
 * from the properties, after backupIfNeeded may archive and delete the existing file. Entries that
 * carry a logfile name get their own FileWriter under the logs directory. These writers are
 * created lazily and cached by name. flush and close fan out to the main writer and every cached
 * one.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.div
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.kotlin.Logger
import org.tinylog.policies.SizePolicy
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer

/**
 * Simple file writer that backs up the log file into a zip archive when it reaches the configured size.
 * It redirects to a different file if we see "logfile" in the log entry context.
 * This makes it possible to create per-session log files
 */
class FileWithBackupWriter(private val properties: Map<String, String>) : Writer {
  /**
   * computeIfAbsent keeps one writer per logfile name even when writes race.
   */
  private val subWriters = ConcurrentHashMap<String, FileWriter>()

  companion object {
    // Returns true when the size policy won't continue the existing file. In that case the log is
    // deleted at the end even if zipping failed, so it restarts empty.
    fun backupIfNeeded(size: String, filename: String): Boolean {
      assertNotMainThread("java.io.File.exists()|delete()")

      val policy = SizePolicy(size)
      val backup = !policy.continueExistingFile(filename)

      if (backup) {
        val logFile = File(filename)
        val parentFile = logFile.parentFile
        // e.g. toolbox-error.log -> toolbox-error-native.log
        val nativeLogFile = parentFile / "${logFile.nameWithoutExtension}-native.${logFile.extension}"

        val zipFile = File("$filename.zip")
        // Only one zip generation is kept, so each backup replaces the previous archive.
        if (zipFile.exists()) {
          zipFile.delete()
        }

        try {
          FileOutputStream(zipFile).use { os ->
            ZipOutputStream(os).use { zos ->
              FileInputStream(logFile).use { addFile(zos, logFile, it) }
              // This has its own try, so a problem with the native log keeps the main entry
              // already written. The native file is deleted only after it has been copied.
              try {
                if (nativeLogFile.exists()) {
                  FileInputStream(nativeLogFile).use { addFile(zos, nativeLogFile, it) }
                  nativeLogFile.delete()
                }
              }
              catch (e: Exception) {
                Logger.warn(e, "Couldn't back up the native log file ${nativeLogFile.name}")
              }
            }
          }
        }
        catch (t: Throwable) {
          Logger.warn(t, "Couldn't back up the log file $filename")
        }
        logFile.delete()
      }

      return backup
    }

    private fun addFile(zos: ZipOutputStream, file: File, fis: FileInputStream) {
      zos.putNextEntry(ZipEntry(file.name))
      // Copies the remaining stream bytes into the entry opened just before. closeEntry must
      // follow before the next putNextEntry.
      fis.transferTo(zos)
      zos.closeEntry()
    }
  }

  private val mainWriter: FileWriter = kotlin.run {
    try {
      val size = properties.getOrDefault("size", "5mb")
      // A missing "file" key throws here. The catch below swallows it, so only the backup step is
      // skipped.
      val pathToLogFile = properties["file"]!!
      backupIfNeeded(size, pathToLogFile)
    } catch (t: Throwable) {
      //ignore;
    }
    FileWriter(properties)
  }

  private fun createWriter(specialLogFileName: String?): FileWriter {
    return try {
      // Works on a copy, so overriding "file" leaves the properties of mainWriter untouched.
      properties.toMutableMap().run {
        val size = getOrDefault("size", "5mb")
        val pathToLogFile = if (specialLogFileName != null) {
          // For example, the name "session-1.log" becomes that file inside getLogsDirectory(), and
          // it is written back as the copy's "file".
          getLogsDirectory().resolve(specialLogFileName).toString().also { newPath -> this["file"] = newPath }
        } else {
          this["file"]!!
        }

        backupIfNeeded(size, pathToLogFile)

        FileWriter(this)
      }
    } catch (t: Throwable) {
      Logger.warn(t, "Failed to create separate writer for $specialLogFileName")
      // Because this result is cached under the special name, later entries for that name go to
      // the main file without another attempt.
      mainWriter
    }
  }

  /**
   * Without CONTEXT, tinylog would not fill logEntry.context, and write could never see a logfile
   * value.
   */
  override fun getRequiredLogEntryValues(): List<LogEntryValue> {
    // We need the context values so that we look up {context: {logfile: "the-filename"}} for the entry
    return mainWriter.requiredLogEntryValues + LogEntryValue.CONTEXT
  }

  override fun write(logEntry: LogEntry) {
    val specialLogfile = logEntry.context?.get("logfile")
    if (specialLogfile != null) {
      // Use the special file name from the context
      subWriters.computeIfAbsent(specialLogfile) { createWriter(specialLogfile) }.write(logEntry)
    } else {
      // Use the default file name
      mainWriter.write(logEntry)
    }
  }

  override fun flush() {
    mainWriter.flush()
    subWriters.values.forEach { it.flush() }
  }

  override fun close() {
    mainWriter.close()
    subWriters.values.forEach { it.close() }
    // Clearing removes the closed writers, so a write after close creates fresh sub-writers.
    subWriters.clear()
  }
}
