/*
 * Wraps tinylog's FileWriter so that, before it opens the log file named by the "file" property,
 * an existing log may be zipped into an archive beside it and then deleted. The constructor passes
 * the "size" and "file" properties to backupIfNeeded, which archives only when a size policy built
 * from the size text refuses to continue the existing file. ToolboxEntry also calls backupIfNeeded
 * directly. Logging calls then go unchanged to the inner FileWriter.
 */
package com.jetbrains.toolbox.entry

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.XB
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer

class FileWithBackupWriter(properties: Map<String, String>) : Writer {
    companion object {
        /**
         * Decoded once by the companion init; backupIfNeeded uses entry 2 as the archive name
         * suffix.
         */
        private val strings: Array<String>

        init {
            // Decodes the string table: each chunk is preceded by a char holding its length
            val result = Array(3) { "" }
            var outIndex = 0
            val blob = ""
            val length = blob.length
            var chunkLength = 8
            // Starts one before the data so the pre-increment lands on the first chunk; after a
            // chunk, pos sits on the next length char.
            var pos = -1

            while (true) {
                pos++
                result[outIndex++] = decodeString(70, toXorChars(blob.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= length) {
                    break
                }
                chunkLength = blob[pos].code
            }

            strings = result
        }

        /**
         * Returns true once the archive is written and the source deleted, false when the policy
         * lets the existing file continue. Exceptions propagate: the constructor swallows them,
         * while ToolboxEntry logs them.
         */
        fun backupIfNeeded(size: String, filename: String): Boolean {
            val file = File(filename)

            val policySize = XB(size)

            if (policySize.continueExistingFile(filename)) return false

            val zFile = File(filename + strings[2])

            // An earlier archive with the same name is removed so the new one replaces it.
            if (zFile.exists()) {
                zFile.delete()
            }

            // Both streams are closed by use, even on failure, so the zip is complete before the
            // source is deleted.
            FileOutputStream(zFile).use { fos ->
                ZipOutputStream(fos).use { zipOut ->
                    zipOut.putNextEntry(ZipEntry(file.name))
                    // The whole log is read into memory at once.
                    val fileContent = file.readBytes()
                    zipOut.write(fileContent)
                    zipOut.closeEntry()
                }
            }

            // Reached only after the archive is closed; if archiving throws, the original file
            // stays.
            file.delete()

            return true
        }

        private fun toXorChars(input: String): CharArray {
            val out = input.toCharArray()
            if (out.size < 2) out[0] = (0x23 xor out[0].code).toChar()
            return out
        }

        private fun decodeString(secret: Int, src: CharArray): String {
            for (i in src.indices) {
                var keyChar = secret
                // Each char's key is the secret XORed with one of seven constants picked by
                // position mod 7, so the pattern repeats every seven chars.
                when (i % 7) {
                    0 -> {
                        keyChar = keyChar xor 0x21
                    }

                    1 -> {
                        keyChar = keyChar xor 0x4b
                    }

                    2 -> {
                        keyChar = keyChar xor 0x5a
                    }

                    3 -> {
                        keyChar = keyChar xor 0x28
                    }

                    4 -> {
                        keyChar = keyChar xor 0x4f
                    }

                    5 -> {
                        keyChar = keyChar xor 0x7f
                    }

                    else -> {
                        keyChar = keyChar xor 0x23
                    }
                }
                src[i] = (src[i].code xor keyChar).toChar()
            }
            return String(src).intern()
        }
    }

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the backup
     * finishes before the writer below is created.
     */
    init {
        try {
            val sizeConfig: String = properties.getOrDefault("size", "")
            // A missing "file" key makes !! throw, which the catch below absorbs.
            val fileName: String = properties["file"]!!

            backupIfNeeded(sizeConfig, fileName)
        } catch (t: Throwable) {
            // A failed backup must not keep the writer from being created
        }
    }

    /**
     * Every Writer method below delegates to this instance.
     */
    private val writer: FileWriter = FileWriter(properties)

    override fun write(logEntry: LogEntry) {
        writer.write(logEntry)
    }

    override fun flush() {
        writer.flush()
    }

    override fun close() {
        writer.close()
    }

    override fun getRequiredLogEntryValues(): MutableCollection<LogEntryValue> {
        return writer.requiredLogEntryValues
    }
}
