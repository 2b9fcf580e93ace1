/*
 * Provides a tinylog Writer that first zips the existing log file into a backup when a size policy
 * says the file should not be continued, then hands every Writer call to a tinylog FileWriter
 * built from the same properties. The backup file's name is the log name plus a suffix taken from
 * a string table, which decodeInto and unmask fill when the companion is initialised. Backup
 * failures are swallowed so the FileWriter is always created.
 */
package com.jetbrains.toolbox.entry

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.SizePolicy
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer

/**
 * Create log file backup
 */
class FileWithBackupWriter(
  properties: MutableMap<String, String>
) : Writer {
  private val writer: FileWriter

  companion object {
    private val strings = Array(3) { "" }.also { decodeInto(it, "", 8, 123) }

    fun backupIfNeeded(size: String, filename: String): Boolean {
      // The zip runs only when the policy refuses to continue the current file, and that same flag
      // is returned so callers know a rotation happened.
      val needsZip = !SizePolicy(size).continueExistingFile(filename)
      if (needsZip) {
        val initialFile = File(filename)
        val backupFile = File(filename + strings[1])
        // Any older backup is removed first, so only one backup is ever kept.
        if (backupFile.exists()) backupFile.delete()

        FileOutputStream(backupFile).use { stream ->
          ZipOutputStream(stream).use { out ->
            out.putNextEntry(ZipEntry(initialFile.name))
            out.write(initialFile.readBytes())
            out.closeEntry()
          }
        }
        // The original is removed only after its bytes have been written and the zip streams
        // closed.
        initialFile.delete()
      }
      return needsZip
    }

    // Strings are stored length-prefixed and XOR-masked; each length char follows the previous string
    private fun decodeInto(table: Array<String>, blob: String, firstLength: Int, key: Int) {
      var index = 0
      var length = firstLength
      var position = -1
      // Position starts at -1, so the first string begins at 0. After each string, position lands
      // on the next string's length char, which the following loop's increment skips. For example,
      // with firstLength 8 the first string is chars 0..7 and char 8 holds the next length.
      while (true) {
        position++
        table[index++] = unmask(key, blob.substring(position, position + length).toCharArray())
        position += length
        if (position >= blob.length) return
        length = blob[position].code
      }
    }

    private fun unmask(key: Int, chars: CharArray): String {
      // Single-char strings get an extra XOR with 0x70 before the cyclic mask.
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x70).toChar()
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 110
          1 -> 123
          2 -> 66
          3 -> 44
          4 -> 109
          5 -> 98
          else -> 112
        }
        // The key is combined with the mask chosen by i % 7. For example, at i = 0 with key 123
        // the char is XORed with 123 xor 110 = 21.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

  }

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

  init {
    //make sure logging works even if this fails
    try {
      val sizeString = properties.getOrDefault("size", "")
      val filename: String = properties["file"]!!
      backupIfNeeded(sizeString, filename)
    }
    catch (ignored: Throwable) {
    }
    finally {
      // The FileWriter is created in finally, so the val is always assigned even when the backup
      // throws.
      writer = FileWriter(properties)
    }
  }
}
