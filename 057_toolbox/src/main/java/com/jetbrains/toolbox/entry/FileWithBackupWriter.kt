/*
 * Wraps a tinylog FileWriter so that, before the writer is created, the previous log file can be
 * zipped into a sibling archive and deleted. Construction calls backupIfNeeded with the "size" and
 * "file" properties, then builds the FileWriter from the same map. Every Writer call is forwarded
 * to that one instance. The archive's name suffix comes from a small string table built when the
 * companion loads.
 */
package com.jetbrains.toolbox.entry

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.Xj
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer

class FileWithBackupWriter(properties: Map<String, String>) : Writer {

    /**
     * Any Throwable from the backup is swallowed, including the exception thrown when the "file"
     * key is missing. run ignores the try result, so the FileWriter is always built, and only
     * after the backup attempt.
     */
    private val writer = try {
        //Archive the previous log file if the policy would not continue it
        val sizeStr = properties.getOrDefault("size", "")
        val file = properties["file"]!!
        backupIfNeeded(sizeStr, file)
    } catch (ex: Throwable) {
        //NOP
    }.run {
        FileWriter(properties)
    }


    override fun getRequiredLogEntryValues(): MutableCollection<LogEntryValue> = writer.requiredLogEntryValues

    override fun write(logEntry: LogEntry) = writer.write(logEntry)

    override fun flush() = writer.flush()

    override fun close() = writer.close()

    companion object {
        // Returns true only when continueExistingFile returns false and the file has been archived
        // and removed. I/O failures propagate to the caller, for example readBytes on a missing
        // source file. The whole source is read into memory.
        fun backupIfNeeded(size: String, filename: String): Boolean {
            val policy = Xj(size)
            val needReset = !policy.continueExistingFile((filename))
            if (needReset) {
                val src = File(filename)
                val dest = File(filename + strings[2])
                // The archive name is the log path plus strings[2], and an existing archive at
                // that path is replaced.
                if (dest.exists()) dest.delete()
                dest.outputStream().use {
                    ZipOutputStream(it).use {
                        // The zip holds a single entry named after the source file's name, without
                        // its directory.
                        val entry = ZipEntry(src.name)
                        it.putNextEntry(entry)
                        it.write(src.readBytes())
                        it.closeEntry()
                    }
                }
                //Delete the original file once it has been archived
                src.delete()
            }
            return needReset
        }

        // Packed sequence of masked chunks; every chunk after the first is prefixed with its length
        private val strings: Array<String> = run {
            val encoded = ""
            // The array holds three results, so the packed data can supply at most three chunks.
            // pos starts at -1 so the first increment lands on 0, and each later chunk starts one
            // past its length character.
            val result = Array(3) { "" }
            var count = 0
            var chunkLength = 4
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(123, unmask(encoded.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= encoded.length) break
                chunkLength = encoded[pos].code
            }
            result
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only single-character chunks get the extra XOR with 0x66 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 74
                    1 -> 78
                    2 -> 110
                    3 -> 66
                    4 -> 70
                    5 -> 19
                    else -> 102
                }
                // Each character is XORed with key xor salt, and the salt repeats every 7 indices.
                // With key 123 at index 0 the mask is 123 xor 74 = 49.
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
