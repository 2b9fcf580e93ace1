/*
 * Wraps a tinylog FileWriter so that a previous log file is zipped next to itself and removed
 * before the writer opens that path, if the XA size policy built from the "size" setting won't let
 * it be continued. The constructor runs that backup first and then builds the delegate. Every
 * Writer call is then forwarded to the delegate. The companion fills a small string table once at
 * class load, and its first entry is the suffix appended to form the zip file name.
 */
package com.jetbrains.toolbox.entry

import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.XA
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class FileWithBackupWriter(properties: Map<String, String>) : Writer {
    private val writer: FileWriter

    init {
        // The backup runs before FileWriter is built so the old file is already zipped and deleted
        // when the writer opens the path. Any failure is swallowed, including the
        // NullPointerException for a missing "file" key, so the writer is still created.
        try {
            val sizeString = properties.getOrDefault("size", "")
            val fileName = properties["file"] ?: throw NullPointerException()
            backupIfNeeded(sizeString, fileName)
        } catch (e: Throwable) {
        }
        writer = FileWriter(properties)
    }

    companion object {
        // masked string table, decoded once when the class is loaded
        private val STRINGS = Array(3) { "" }

        init {
            val packed = ""
            var index = 0
            var chunkLength = 4
            // Each chunk's length is stored in the single char just before it. Position starts at
            // -1 so the first increment lands on 0, and the first length comes from chunkLength
            // instead.
            var position = -1
            while (true) {
                position++
                STRINGS[index++] = decode(39, unmask(packed.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= packed.length) {
                    break
                }
                chunkLength = packed[position].code
            }
        }

        fun backupIfNeeded(size: String, filename: String): Boolean {
            val rotationPolicy = XA(size)
            // if the previous file can't be continued, compress it instead
            if (!rotationPolicy.continueExistingFile(filename)) {
                val oldFile = File(filename)
                val zipFile = File("$filename${STRINGS[0]}")
                // A stale zip from an earlier run is removed first, so the archive holds only the
                // current file.
                if (zipFile.exists()) {
                    zipFile.delete()
                }
                // The whole old file is read into memory and stored as one entry named after it.
                // Both streams close before the original is deleted.
                zipFile.outputStream().use {
                    ZipOutputStream(it).use { zip ->
                        zip.putNextEntry(ZipEntry(oldFile.name))
                        zip.write(oldFile.readBytes())
                        zip.closeEntry()
                    }
                }
                oldFile.delete()

                return true
            }

            return false
        }

        /**
         * Only one-char chunks are changed here, by XOR with 0x4f. Longer chunks pass through to
         * decode untouched.
         */
        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4f).toChar()
            }
            return chars
        }

        /**
         * XORs each char with key xor a mask that repeats every 7 positions. With key 39, position
         * 9 takes mask 60, so that char is XORed with 27. Interning returns the pooled instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 126
                    1 -> 89
                    2 -> 60
                    3 -> 38
                    4 -> 51
                    5 -> 120
                    else -> 79
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * All Writer methods forward to the FileWriter built in init, so it alone decides the required
     * values, the output and the closing.
     */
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
}
