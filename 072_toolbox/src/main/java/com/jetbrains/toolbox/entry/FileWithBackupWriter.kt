/*
 * Wraps tinylog's FileWriter and, before that writer is created, zips the current log file into a
 * single archive and deletes the log when a size policy says the file should not be continued. The
 * constructor runs backupIfNeeded with the "size" and "file" properties, then builds the inner
 * FileWriter from the same map, and every Writer call is forwarded to it. The companion fills a
 * strings table when the class loads, and backupIfNeeded takes its first entry as the suffix of
 * the archive name.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.FlowState
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.SizePolicy
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class FileWithBackupWriter(properties: Map<String, String>) : Writer {
    init {
        try {
            val maxSize = (properties.getOrDefault("size", ""))
            // A missing "file" key throws here, and the catch below swallows it, so no backup is
            // attempted.
            val fileName = (properties["file"]!!)
            backupIfNeeded(maxSize, fileName)
        } catch (t: Throwable) {
            // a failed backup must not keep the writer from being created
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so this runs after the init block above and
     * opens the log only after any archiving and deletion.
     */
    private val writer = FileWriter(properties)

    companion object {
        // flag read by the generated control flow
        var controlFlag = 0
        private val strings: Array<String>

        init {
            val decoded = Array(3) { "" }
            var index = 0
            val packed = ""
            val length = packed.length
            controlFlag = 0
            // The first chunk is 4 characters long, and the length of each later chunk is the code
            // of the character that precedes it.
            var chunkLength = 4
            var offset = -1
            // each chunk is followed by the length of the next one
            while (true) {
                // This step skips the length character, and from -1 it moves to 0 for the first
                // chunk.
                offset++
                decoded[index++] = decode(27, prepareChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            strings = decoded
        }

        // Returns true only when the policy rejected the existing file and the archive step was
        // reached.
        fun backupIfNeeded(size: String, filename: String): Boolean {
            val flag = controlFlag
            // SizePolicy reports false for continueExistingFile when the existing file should not
            // be appended to, and that result triggers the backup.
            val needsBackup = !SizePolicy(size).continueExistingFile(filename)
            if (needsBackup) {
                val logFile = File(filename)
                val outFile = File(filename + strings[0])
                // Any earlier archive is removed first, so only one backup exists beside the log.
                if (outFile.exists()) {
                    outFile.delete()
                }
                FileOutputStream(outFile).use { fos ->
                    ZipOutputStream(fos).use { zipOut ->
                        zipOut.putNextEntry(ZipEntry(logFile.name))
                        // The whole log file is read into memory and written as the single zip
                        // entry.
                        zipOut.write(logFile.readBytes())
                        zipOut.closeEntry()
                    }
                }
                // The original log is deleted only after both streams have closed.
                logFile.delete()
            }
            // The flag is read once at entry, so a change during the backup has no effect here.
            if (flag != 0) {
                FlowState.update(IntArray(2))
            }
            return needsBackup
        }

        fun controlValue(): Int {
            if (controlFlag == 0) {
                // Returns 58 while the flag is zero, and 0 otherwise.
                return 58
            }
            return 0
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A chunk of one character gets an extra XOR with 0x35 before decode.
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 49
                    1 -> 65
                    2 -> 50
                    3 -> 32
                    4 -> 118
                    5 -> 73
                    else -> 53
                }
                // Each character is XORed with key xor a mask that repeats every 7 positions, for
                // example key 27 with mask 49 gives 42 at index 0.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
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

    override fun getRequiredLogEntryValues(): MutableCollection<LogEntryValue> {
        return writer.requiredLogEntryValues
    }
}
