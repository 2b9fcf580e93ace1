/*
 * Provides a tinylog writer that, before opening its log file, zips the file into an archive
 * beside it once the size policy says the file should not be continued. Every write, flush and
 * close is then passed to an inner FileWriter built from the same properties. The companion holds
 * a guard value, set during its own initialization and read by ToolboxEntry, and a string table
 * that supplies the archive name suffix.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.RequestBase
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
    companion object {
        // Set once while the companion is initialized; read by callers to drive their loops and checks.
        private var guardValue = 0

        private val strings: Array<String>

        // Decodes the obfuscated string table.
        init {
            // Three slots, filled in order from consecutive segments; slot 1 supplies the backup
            // archive suffix.
            val table = Array(3) { "" }
            var index = 0
            val encoded = ""
            val length = encoded.length
            // Once the companion is initialized the guard holds 50 until setGuard is called again.
            setGuard(50)
            var chunk = 8
            var pos = -1
            // Each pass reads chunk characters, then the character after them gives the next
            // segment's length, which pos++ skips.
            while (true) {
                pos++
                table[index++] = decodeChars(3, toMaskedChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) break
                chunk = encoded[pos].code
            }
            strings = table
        }

        fun backupIfNeeded(size: String, filename: String): Boolean {
            // With the guard at 50 the marker is 0, so the seed reset below is skipped.
            val marker = guardMarker()
            val policy = SizePolicy(size)
            // A false answer from continueExistingFile means the file has reached the configured
            // size.
            val expired = !policy.continueExistingFile(filename)
            if (expired) {
                val inputFile = File(filename)
                val outputFile = File(filename + strings[1])
                // An earlier archive is removed first, so only the latest backup is kept.
                if (outputFile.exists()) {
                    outputFile.delete()
                }
                // The whole file is read into memory and stored as one entry named after it.
                FileOutputStream(outputFile).use { fileOutputStream ->
                    ZipOutputStream(fileOutputStream).use { zipStream ->
                        zipStream.putNextEntry(ZipEntry(inputFile.name))
                        zipStream.write(inputFile.readBytes())
                        zipStream.closeEntry()
                    }
                }
                inputFile.delete()
            }
            if (marker != 0) {
                RequestBase.setSeed(IntArray(2))
            }
            return expired
        }

        fun setGuard(value: Int) {
            guardValue = value
        }

        fun currentGuard(): Int {
            return guardValue
        }

        fun guardMarker(): Int {
            // Example: guard 50 gives 0, guard 0 gives 100.
            return if (currentGuard() == 0) 100 else 0
        }

        private fun toMaskedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x57).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (idx in chars.indices) {
                // The salt repeats every seven characters, so with key 3 the mask at index 0 is 3
                // xor 38 = 37.
                val salt = when (idx % 7) {
                    0 -> 38
                    1 -> 94
                    2 -> 56
                    3 -> 32
                    4 -> 4
                    5 -> 24
                    else -> 87
                }
                chars[idx] = (chars[idx].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Runs before the writer property below is initialized, so the file is archived and removed
     * before FileWriter opens it.
     */
    init {
        try {
            val size = properties.getOrDefault("size", "")
            // A missing file property throws here and is swallowed below.
            val filename = properties["file"]!!
            backupIfNeeded(size, filename)
        } catch (throwable: Throwable) {
            // Backup is best effort; the writer is created regardless.
        }
    }

    private val writer: FileWriter = FileWriter(properties)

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
