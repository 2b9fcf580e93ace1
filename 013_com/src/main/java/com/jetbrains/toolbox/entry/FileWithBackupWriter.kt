/*
 * Wraps a tinylog FileWriter and delegates every Writer call to it, but first tries to archive the
 * existing log file. The "file" and "size" properties go to backupIfNeeded. When that method finds
 * the file should not be continued, it zips the file into a sibling named with a suffix from the
 * decoded table, then deletes the original. Construction order matters: the backup runs before
 * FileWriter opens the path.
 */
package com.jetbrains.toolbox.entry

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.ZRF
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer

class FileWithBackupWriter(properties: MutableMap<String, String>) : Writer {

    /**
     * If the "file" key is missing, the !! throws and the catch swallows it. The backup is
     * skipped, but FileWriter still receives the same map.
     */
    private val writer = run {
        try {
            backupIfNeeded(properties.getOrDefault("size", ""), properties["file"]!!)
        } catch (t: Throwable) {
            // a failed backup must not keep the writer from being created
        }
        FileWriter(properties)
    }

    override fun getRequiredLogEntryValues(): MutableCollection<LogEntryValue> {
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

        // Encoded string table, decoded once on class initialisation.
        private val strings: Array<String> = decodeStrings()

        fun backupIfNeeded(size: String, filename: String): Boolean {
            // A backup is made only when continueExistingFile returns false. The returned flag
            // tells callers whether the source was moved.
            val hasToBackup = !ZRF(size).continueExistingFile(filename)
            if (hasToBackup) {
                val source: File = File(filename)
                val backup: File = File(filename + strings[1])
                if (backup.exists()) {
                    backup.delete()
                }

                // The zip holds one entry named by the source's bare name, and the whole file is
                // read into memory.
                FileOutputStream(backup).use { dest ->
                    ZipOutputStream(dest).use { out ->
                        out.putNextEntry(ZipEntry(source.name))
                        out.write(source.readBytes())
                        out.closeEntry()
                    }
                }

                // The source is deleted only after both use blocks close, so a failure while
                // zipping leaves the original in place.
                source.delete()
            }

            return hasToBackup
        }

        /**
         * Segments are read back to back. The first is 4 chars long, and each later length is the
         * code of the single char before it. For example, after substring(0, 4), pos is 4, data[4]
         * gives the next length, and reading resumes at 5.
         */
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            var chunk = 4
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(81, unmask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= data.length) {
                    break
                }
                chunk = data[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor mix, and mix repeats every seven positions. At index 0
         * or 7 the factor is 81 xor 50 = 99.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mix = when (index % 7) {
                    0 -> 50
                    1 -> 39
                    2 -> 14
                    3 -> 102
                    4 -> 26
                    5 -> 105
                    else -> 102
                }
                chars[index] = (chars[index].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }
    }
}
