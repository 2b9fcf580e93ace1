/*
 * A tinylog Writer that passes all logging to a FileWriter built from the same properties, but
 * first archives the configured log file when a size policy says it should not be continued.
 * Archiving zips the file into a sibling file and then deletes the original. The archiving routine
 * sits in the companion so ToolboxEntry can also call it on other files before logging starts. A
 * shared mutable flag, suppressed, is read on each archive call, and when it is set the call also
 * flips BaseSetting.legacyMode.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.BaseSetting
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.Y3
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class FileWithBackupWriter(
    properties: Map<String, String>,
): Writer {

    companion object {
        /**
         * Global and mutable; read through isNotSuppressed. While it is true, each backupIfNeeded
         * call toggles BaseSetting.legacyMode, so an even number of calls leaves the mode as it
         * was.
         */
        var suppressed = false

        // Masked string table, decoded once when the class is loaded.
        private val strings: Array<String> = decodeStrings()

        fun isNotSuppressed(): Boolean {
            return !suppressed
        }

        /**
         * Archives only when Y3(size).continueExistingFile(filename) is false, and returns that
         * decision so callers know whether the file was rotated out. I/O exceptions are not caught
         * here and reach the caller.
         */
        fun backupIfNeeded(size: String, filename: String): Boolean {
            val notSuppressed = isNotSuppressed()
            val needsArchive = !Y3(size).continueExistingFile(filename)
            if (needsArchive) {
                val file = File(filename)
                // Any earlier archive is deleted first, so the zip holds only the current file.
                File("$filename${strings[2]}").apply {
                    if (exists()) delete()
                }.also {
                    FileOutputStream(it).use { fileOut ->
                        ZipOutputStream(fileOut).use { zipOut ->
                            zipOut.putNextEntry(ZipEntry(file.name))
                            // The whole file is read into memory before it is written as the
                            // single zip entry.
                            zipOut.write(file.readBytes())
                            zipOut.closeEntry()
                        }
                    }
                }
                // This line is reached only after both streams are closed by use. If writing
                // fails, the exception skips this delete and the log file stays in place.
                file.delete()
            }
            if (!notSuppressed) {
                BaseSetting.legacyMode = !BaseSetting.legacyMode
            }
            return needsArchive
        }

        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(3)
            decodeBlock("", 8, 85, decoded, 0)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        // Each entry is preceded by its length as a char, except the first one.
        private fun decodeBlock(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var offset = 0
            while (true) {
                out[index++] = unmask(key, toMaskedChars(packed.substring(offset, offset + length)))
                offset += length
                if (offset >= packed.length) return index
                length = packed[offset].code
                offset++
            }
        }

        private fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            // One-char entries get an extra xor before the positional mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4f).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 92
                    1 -> 92
                    2 -> 77
                    3 -> 24
                    4 -> 33
                    5 -> 117
                    else -> 79
                }
                // Each char is xored with key xor a mask that repeats every 7 positions. Because
                // xor undoes itself, applying the same step again restores the input.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * This runs before the writer property below, because initializers run in declaration order,
     * so the archive happens before FileWriter opens the file. A missing "file" property throws
     * from !!. That throw, like any other failure, is swallowed, so constructing the writer never
     * fails here.
     */
    init {
        try {
            val size = properties.getOrDefault("size", "")
            val filename = properties["file"]!!
            backupIfNeeded(size, filename)
        } catch (ignored: Throwable) {
        }
    }

    private val writer = FileWriter(properties)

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
