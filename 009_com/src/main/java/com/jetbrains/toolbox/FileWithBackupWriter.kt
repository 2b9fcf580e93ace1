/*
 * A tinylog writer that, before opening its log, zips an oversized previous log into a sibling
 * .zip file and deletes the original. It then delegates writing, flushing and closing to a
 * standard FileWriter built from the same properties. backupIfNeeded leaves it to SizePolicy to
 * decide whether the existing file may be continued.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.SizePolicy
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer

class FileWithBackupWriter(properties: Map<String, String>): Writer {
  companion object {
    @Suppress("SameParameterValue")
    fun backupIfNeeded(size: String, filename: String) : Boolean {
      val policy = SizePolicy(size)
      // A backup is needed when the policy refuses to continue the existing file, for example a 6
      // MB log checked against the 5mb default.
      val backup = !policy.continueExistingFile(filename)
      if (backup) {
        val file = File(filename)
        val zip = File("$filename.zip")
        // Only one archive is kept, because the previous .zip is replaced.
        if (zip.exists()) zip.delete()

        try {
          FileOutputStream(zip).use { fos ->
            ZipOutputStream(fos).use { zipOut ->
              FileInputStream(file).use { fis ->
                val buffer = ByteArray(1024 * 4)
                val fileZipped = ZipEntry(file.name)
                zipOut.putNextEntry(fileZipped)
                while (true) {
                  val count = fis.read(buffer)
                  if (count == -1) break

                  zipOut.write(buffer, 0, count)
                }
                zipOut.closeEntry()
              }
            }
          }
        }
        catch (_: Throwable) {
          // Do nothing
        }
        // The log is deleted even when zipping threw, because such failures are swallowed above.
        file.delete()
      }
      return backup
    }
  }

  private val writer: FileWriter

  init {
    // Any failure here is ignored, including a missing "file" property, so the FileWriter below is
    // still constructed.
    try {
      val size = properties.getOrDefault("size", "5mb") // log file size limit
      val filename = properties["file"]!! // log file name

      backupIfNeeded(size, filename)
    } catch (_: Throwable) {
      // Do nothing
    }
    // We _DO_ have to init it

    writer = FileWriter(properties)
  }

  override fun getRequiredLogEntryValues(): Collection<LogEntryValue> = writer.requiredLogEntryValues

  override fun write(logEntry: LogEntry) = writer.write(logEntry)

  override fun flush() = writer.flush()

  override fun close() = writer.close()
}
