package com.jetbrains.toolbox.entry

import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.SizePolicy
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Wrapper around FileWriter that performs a simple log backup on when the limit is exceeded
 */
internal class FileWithBackupWriter(properties: Map<String, String>) : Writer {
  private val writer: FileWriter

  init {
    try {
      val size = properties.getOrDefault("size", "")
      val filename = properties["file"]!!
      backupIfNeeded(size, filename)
    } catch (e: Throwable) {
      // bury
    }

    // After that, create the wrapped writer which will create the new file
    this.writer = FileWriter(properties)
  }

  @Override
  override fun getRequiredLogEntryValues(): Collection<LogEntryValue> {
    return writer.requiredLogEntryValues
  }

  override fun write(logEntry: LogEntry) {
    writer.write(logEntry)
  }

  override fun flush() {
    writer.flush()
  }

  override fun close() {
    writer.close()
  }

  companion object {
    // Encoded string table, decoded once when the class is loaded
    private val strings: Array<String> = Array(3) { "" }.also { table ->
      var index = 0
      val packed = ""
      var pos = -1
      var length = 4
      while (true) {
        pos++
        table[index++] = decode(43, unmask(packed.substring(pos, pos + length)))
        pos += length
        if (pos >= packed.length) break
        length = packed[pos].code
      }
    }

    /**
     * Zips the log file into a backup and deletes it when the size policy does not allow continuing it.
     * Returns true if a backup was made.
     */
    fun backupIfNeeded(size: String, filename: String): Boolean {
      // The size policy decides whether the existing log file may be continued
      val continueLog = SizePolicy(size).continueExistingFile(filename)

      if (!continueLog) {

        val toBackup = File(filename)

        // if we had a previous backup - delete it
        val targetFWithext = File(filename + strings[1])
        if (targetFWithext.exists())
          targetFWithext.delete()

        // ==============
        // Create ZIP file for backup
        // ===============
        FileOutputStream(targetFWithext).use { fos ->
          ZipOutputStream(fos).use { zipOut ->
            val zipEntry = ZipEntry(toBackup.name)
            zipOut.putNextEntry(zipEntry)
            val bytes: ByteArray = toBackup.readBytes()
            zipOut.write(bytes)
            zipOut.closeEntry()
          }
        }

        // "Reset" log file by deleting it
        toBackup.delete()
      }
      return !continueLog
    }

    private fun unmask(part: String): CharArray {
      val chars = part.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x69).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 68
          1 -> 59
          2 -> 123
          3 -> 16
          4 -> 35
          5 -> 86
          else -> 105
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
