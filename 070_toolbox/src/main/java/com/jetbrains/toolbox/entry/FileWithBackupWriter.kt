/*
 * A tinylog Writer that passes every call through to a FileWriter built from the same properties.
 * Before that FileWriter is created, it may zip the current log file into a backup beside it and
 * delete the original, if the size policy says the file should not be continued. The companion
 * decodes a small string table once, when the class loads, and entry 2 of that table is the suffix
 * of the backup name. ToolboxEntry also calls backupIfNeeded directly before logging is
 * configured.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.BaseMessage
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
    /**
     * Assigned only after the backup step in init, so the FileWriter opens the log after any roll
     * has removed the old file.
     */
    private val writer: FileWriter

    companion object {
        // Stays null unless set elsewhere; checked to pick control-flow paths
        @JvmStatic
        var guard: Array<String>?

        private val strings: Array<String?>

        init {
            // Three slots; an encoded string holding more chunks would overflow this array at load
            // time.
            val table = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            val length = encoded.length
            // The first chunk has no stored length, so its length starts here.
            var chunkLength = 8
            // Starting at -1 means the first increment lands on 0. After each chunk, the increment
            // skips over the length character, so a chunk of 8 covers 0..7, its length byte sits
            // at 8, and the next chunk starts at 9.
            var index = -1
            guard = null
            // Each chunk's length is stored in the character preceding it
            while (true) {
                index++
                table[count++] = decodeString(37, prepareChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) break
                chunkLength = encoded[index].code
            }
            strings = table
        }

        fun backupIfNeeded(size: String, filename: String): Boolean {
            val currentGuard = guard
            // The policy is built from a size text and reports whether the existing file may keep
            // growing; a false answer means it will roll.
            val willRoll = !SizePolicy(size).continueExistingFile(filename)
            if (willRoll) {
                val file = File(filename)
                val backup = File("$filename${strings[2]}")
                // Any older backup is removed, so at most one backup is kept per log file.
                if (backup.exists()) {
                    backup.delete()
                }
                // The zip holds a single entry named after the log file, and the whole file is
                // read into memory to fill it.
                FileOutputStream(backup).use { fileOutputStream ->
                    ZipOutputStream(fileOutputStream).use { zipOutputStream ->
                        zipOutputStream.putNextEntry(ZipEntry(file.name))
                        zipOutputStream.write(file.readBytes())
                        zipOutputStream.closeEntry()
                    }
                }
                // The original is removed so logging starts on an empty file.
                file.delete()
            }
            if (currentGuard != null) {
                BaseMessage.setBuffer(IntArray(5))
            }
            return willRoll
        }

        private fun prepareChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks get an extra XOR before the shared step.
                chars[0] = (chars[0].code xor 0x6d).toChar()
            }
            return chars
        }

        // XORs every character with the seed and a key that cycles every 7 positions
        private fun decodeString(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 31
                    1 -> 80
                    2 -> 25
                    3 -> 37
                    4 -> 59
                    5 -> 117
                    else -> 109
                }
                // With seed 37 at index 0, the mask is 37 xor 31 = 58.
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun getRequiredLogEntryValues(): MutableCollection<LogEntryValue> = writer.getRequiredLogEntryValues()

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
        try {
            val size = properties.getOrDefault("size", "")
            // A missing file property throws here, and the catch below swallows it.
            val filename = properties["file"]!!
            backupIfNeeded(size, filename)
        } catch (th: Throwable) {
            // A failed backup does not prevent the writer from being created
        }
        writer = FileWriter(properties)
    }
}
