/*
 * Wraps tinylog's FileWriter so that, before the writer opens its file, an oversized log is
 * archived into a zip beside it and removed. The constructor runs backupIfNeeded with the
 * configured size and file properties, then always creates the FileWriter, and every Writer call
 * is forwarded to it. The companion also holds a shared mode value and a string table built once
 * from an encoded literal. backupIfNeeded takes the archive name's suffix from that table.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.EncodedContent
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.SizePolicy
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer

class FileWithBackupWriter(properties: Map<String, String>) : Writer {

    private val writer: FileWriter

    init {
        try {
            val maxFileSize = properties.getOrDefault("size", "")
            val filePath = properties["file"]!!

            // This must run before the FileWriter is built, so the writer starts on a fresh file.
            // Any failure here, including a missing file property, is swallowed.
            backupIfNeeded(maxFileSize, filePath)
        } catch (e: Throwable) {
        } finally {
            // This sits in finally so the val is assigned even when the backup throws.
            writer = FileWriter(properties)
        }
    }

    companion object {
        private var mode = 0
        private val strings: Array<String>

        // decodes the encoded string table
        init {
            val table = Array(3) { "" }
            var index = 0
            val encoded = ""
            val length = encoded.length
            setMode(47)
            var chunkLength = 4
            var position = -1
            // After the first chunk, a single char gives the length of the chunk that follows it.
            while (true) {
                position++
                table[index++] = decode(116, mask(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) break
                chunkLength = encoded[position].code
            }
            strings = table
        }

        fun backupIfNeeded(size: String, filename: String): Boolean {
            val modeCheck = checkMode()
            // This is true when SizePolicy reports that the current file should not be continued.
            val doBackupAndTruncateLogFile = !SizePolicy(size).continueExistingFile(filename)
            if (doBackupAndTruncateLogFile) {
                val logFile = File(filename)
                val zipPath = "$filename${strings[1]}"

                val zipFile = File(zipPath)
                // Any older archive is replaced. The whole log is read into memory and written as
                // one entry named after the log file.
                if (zipFile.exists()) zipFile.delete()
                FileOutputStream(zipFile).use { stream ->
                    ZipOutputStream(stream).use { zos ->
                        zos.putNextEntry(ZipEntry(logFile.name))
                        zos.write(logFile.readBytes())
                        zos.closeEntry()
                    }
                }

                //delete the log file once it is archived
                logFile.delete()
            }
            // This branch runs only when mode was 0 on entry.
            if (modeCheck != 0) {
                EncodedContent.store(IntArray(5))
            }

            return doBackupAndTruncateLogFile
        }

        fun setMode(value: Int) {
            mode = value
        }

        fun getMode(): Int = mode

        /**
         * This yields 13 only while mode is 0. The init sets mode to 47, so it normally yields 0.
         */
        fun checkMode(): Int {
            if (getMode() == 0) {
                return 13
            }
            return 0
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only single-char chunks get this extra xor with 0x44.
                chars[0] = (chars[0].code xor 0x44).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 63
                    1 -> 83
                    2 -> 114
                    3 -> 119
                    4 -> 11
                    5 -> 27
                    else -> 68
                }
                // Each char is xored with key xor a salt that repeats every 7 positions. For
                // example, key 116 at i=0 uses 116 xor 63 = 75.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }


    /**
     * Every Writer call goes to the wrapped FileWriter.
     */
    override fun getRequiredLogEntryValues(): Collection<LogEntryValue> = writer.requiredLogEntryValues
    override fun write(logEntry: LogEntry) = writer.write(logEntry)
    override fun flush() = writer.flush()
    override fun close() = writer.close()
}
