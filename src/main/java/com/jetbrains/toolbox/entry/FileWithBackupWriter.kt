/*
 * A tinylog writer that, when it is built, checks the configured log file against a size limit
 * and, if the limit is hit, zips the file into a sibling backup and deletes the original before
 * opening it. All log entries, flushes and closes are then passed on to a standard FileWriter
 * built from the same properties. The init block is declared before the writer field, so it runs
 * first, and the backup happens before FileWriter opens the file.
 */
package com.jetbrains.toolbox.entry

import java.io.File
import java.io.FileInputStream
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
        /**
         * Built once, when the companion is first used; entry 1 is the suffix added to the
         * backup's file name.
         */
        private val strings: Array<String> = ArrayList<String>().also {
            unpackStrings(it, "", 8, 29)
        }.toTypedArray()

        /**
         * Returns true when a backup was attempted, and false when the existing file may be
         * continued.
         */
        fun backupIfNeeded(size: String, filename: String): Boolean {
            val sizePolicy = SizePolicy(size)
            // The size policy accepts the existing file only while it is under the limit, so this
            // is true once the file has reached it.
            val needsBackup = !sizePolicy.continueExistingFile(filename)

            if (needsBackup) {
                val sourceFile = File(filename)
                val targetFile = File("$filename${strings[1]}")

                // Any older backup with the same name is removed, so only the latest one is kept.
                if (targetFile.exists()) {
                    targetFile.delete()
                }

                // The backup is best effort; failures are ignored.
                try {
                    FileOutputStream(targetFile)
                      .use { fos ->
                          ZipOutputStream(fos)
                            .use { zos ->
                                FileInputStream(sourceFile)
                                  .use { fis ->
                                      val buffer = ByteArray(4096)
                                      // The archive holds one entry, named after the source file's
                                      // base name, and the data is copied in 4096-byte chunks.
                                      zos.putNextEntry(ZipEntry(sourceFile.name))

                                      while (true) {
                                          val read = fis.read(buffer)
                                          // read returns -1 only at end of stream, and the byte
                                          // count it returns may be less than the buffer size.
                                          if (read == -1) break
                                          zos.write(buffer, 0, read)
                                      }

                                      zos.closeEntry()
                                  }
                            }
                      }
                } catch (e: Throwable) {
                }

                // The source is deleted whether or not the zip step succeeded, so the FileWriter
                // starts a new file.
                sourceFile.delete()
            }
            return needsBackup
        }

        /**
         * Splits a packed string into segments, each prefixed by its length as a char, and decodes them.
         */
        private fun unpackStrings(target: MutableList<String>, packed: String, firstLength: Int, key: Int) {
            var length = firstLength
            var start = 0
            while (true) {
                target.add(decodeString(key, decodeChars(packed.substring(start, start + length))))
                start += length
                if (start >= packed.length) break
                length = packed[start].code
                start++
            }
        }

        /**
         * Decodes an obfuscated string constant.
         */
        private fun decodeString(i: Int, cs: CharArray): String {
            for (i2 in cs.indices) {
                // The mask is the key XOR a value picked by index mod 7. Example: key 29 at index
                // 0 gives 29 xor 77 = 80.
                cs[i2] = (cs[i2].code xor (i xor when (i2 % 7) {
                    0 -> 77
                    1 -> 63
                    2 -> 53
                    3 -> 23
                    4 -> 125
                    5 -> 60
                    else -> 20
                })).toChar()
            }
            return String(cs).intern()
        }

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // Segments of one char get an extra XOR with 20 before decodeString runs.
                cs[0] = (cs[0].code xor 20).toChar()
            }
            return cs
        }
    }

    init {
        // Any failure is swallowed, such as a missing file-name property making the cast throw.
        // The FileWriter below is still built.
        runCatching {
            val size = properties.getOrDefault(Strings.strings[4], Strings.strings[5])
            val filename = (properties[Strings.strings[1]] as String)
            backupIfNeeded(size, filename)
        }
    }

    private object Strings {
        /**
         * The second call appends after the first, so indices go on across both packed inputs.
         */
        val strings: Array<String> = ArrayList<String>().also {
            unpackStrings(it, "", 8, 16)
            unpackStrings(it, "", 4, 91)
        }.toTypedArray()

        /**
         * Splits a packed string into segments, each prefixed by its length as a char, and decodes them.
         */
        private fun unpackStrings(target: MutableList<String>, packed: String, firstLength: Int, key: Int) {
            var length = firstLength
            var start = 0
            while (true) {
                target.add(decodeString(key, decodeChars(packed.substring(start, start + length))))
                start += length
                if (start >= packed.length) break
                length = packed[start].code
                start++
            }
        }

        /**
         * Decodes an obfuscated string constant.
         */
        private fun decodeString(i: Int, cs: CharArray): String {
            for (i2 in cs.indices) {
                // Same scheme as the companion's decoder, but with its own seven-value cycle.
                cs[i2] = (cs[i2].code xor (i xor when (i2 % 7) {
                    0 -> 117
                    1 -> 78
                    2 -> 25
                    3 -> 1
                    4 -> 110
                    5 -> 96
                    else -> 118
                })).toChar()
            }
            return String(cs).intern()
        }

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // Single-char segments here use 118 instead of the companion's 20.
                cs[0] = (cs[0].code xor 118).toChar()
            }
            return cs
        }
    }

    /**
     * This writer does all the real file output, so every override below simply delegates to it.
     */
    private val writer = FileWriter(properties)

    override fun getRequiredLogEntryValues(): Collection<LogEntryValue> =
        writer.requiredLogEntryValues

    override fun write(logEntry: LogEntry) = writer.write(logEntry)

    override fun flush() {
        writer.flush()
    }

    override fun close() {
        writer.close()
    }
}
