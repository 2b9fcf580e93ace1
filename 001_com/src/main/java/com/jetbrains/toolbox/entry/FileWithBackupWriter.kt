/*
 * A tinylog writer that, when built, first archives the existing log file into a zip next to it if
 * a size policy says the file should not be continued, and then passes every write, flush and
 * close to a tinylog FileWriter built from the same properties. The companion's backupIfNeeded
 * does the archiving and can also be called on its own. The archive suffix comes from a string
 * table that the companion's init builds by XOR-unmasking length-prefixed chunks.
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

class FileWithBackupWriter(properties: Map<String, String>) : Writer {

    /**
     * This is assigned at the end of init, after the backup step, so the delegate opens the log
     * path only after any archive-and-delete has finished.
     */
    private val writer: FileWriter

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
        private val strings: Array<String>

        // Decodes the string table; every entry after the first is prefixed by its length
        init {
            val decoded = Array(3) { "" }
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = 4
            var position = -1
            // Each pass reads a chunk that starts one past the position, then reads the next
            // chunk's length from the char right after it. With a first length of 4, the chunk
            // spans 0..3, the position becomes 4, and the char at 4 gives the length L of the
            // chunk at 5..4+L.
            while (true) {
                position++
                decoded[index++] = unmask(92, prepareChars(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) break
                chunkLength = encoded[position].code
            }
            strings = decoded
        }

        fun backupIfNeeded(size: String, filename: String): Boolean {
            // SizePolicy.continueExistingFile is true while the file is under the size limit, so a
            // backup happens only once the limit is reached.
            val shouldBackup = !SizePolicy(size).continueExistingFile(filename)
            if (shouldBackup) {
                val inFile = File(filename)
                val outFile = File("$filename${strings[1]}")
                // Any earlier archive is replaced, so only one backup generation is kept.
                if (outFile.exists()) outFile.delete()
                FileOutputStream(outFile).use { fos ->
                    ZipOutputStream(fos).use { zipOut ->
                        zipOut.putNextEntry(ZipEntry(inFile.name))
                        // The whole log file is read into memory before it is written into the
                        // single zip entry.
                        zipOut.write(inFile.readBytes())
                        zipOut.closeEntry()
                    }
                }
                // The source is deleted only after both streams are closed. If archiving throws,
                // this line is not reached and the log file stays.
                inFile.delete()
            }
            return shouldBackup
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only single-char chunks get this extra XOR before unmasking.
                chars[0] = (chars[0].code xor 0x37).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 117
                    1 -> 14
                    2 -> 61
                    3 -> 55
                    4 -> 26
                    5 -> 1
                    else -> 55
                }
                // The mask repeats every 7 chars and is XORed with the key. For example, index 8
                // gives 8 % 7 = 1 and mask 14, so with key 92 the char is XORed with 82.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    init {
        // A missing "file" key makes !! throw. That error, like any backup I/O failure, is
        // swallowed so the FileWriter is still created.
        try {
            val size = properties.getOrDefault("size", "")
            val filename = properties["file"]!!
            backupIfNeeded(size, filename)
        } catch (e: Throwable) {
            //ignore
        }
        writer = FileWriter(properties)
    }
}
