/*
 * Wraps a tinylog FileWriter so that, before the wrapped writer is created, the current log file
 * can be archived into a single-entry zip and removed. The constructor runs backupIfNeeded first,
 * then builds the FileWriter from the same properties, and every Writer call is passed straight to
 * it. The companion keeps a mutable state integer; flagCode reads it to decide whether
 * backupIfNeeded also resets AppInfo's cached ints. Text used for file naming comes from a table
 * filled by an XOR routine during companion initialisation.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.AppInfo
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.XA
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer

class FileWithBackupWriter(properties: Map<String, String>) : Writer {
    /**
     * Init blocks and property initialisers run in declaration order, so this block runs before
     * the writer property below and the file is archived before FileWriter opens it.
     */
    init {
        // Backup failures are ignored; the writer is still created.
        try {
            // A missing "file" key throws here and is swallowed by the catch, so no backup is
            // attempted.
            backupIfNeeded(properties.getOrDefault("size", ""), properties["file"]!!)
        } catch (throwable: Throwable) {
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

    companion object {
        private var state = 0
        /**
         * Returns true only when the file was archived; I/O errors propagate, so callers must
         * catch them.
         */
        fun backupIfNeeded(size: String, filename: String): Boolean {
            val basicLayerId = FileWithBackupWriter.flagCode()
            val s = size
            val policy = XA(s)
            // An archive is made only when continueExistingFile returns false for this file name.
            val backupNeeded = !policy.continueExistingFile(filename)
            if (backupNeeded) {
                val old = File(filename)
                // The archive path is the original path plus a decoded suffix, and any earlier
                // archive there is removed first.
                val backupTo = File(filename + strings[1])
                if (backupTo.exists()) {
                    backupTo.delete()
                }

                FileOutputStream(backupTo).use { fos ->
                    ZipOutputStream(fos).use { gzipOut ->
                        gzipOut.putNextEntry(ZipEntry(old.name))
                        // The whole log is read into memory and written as one zip entry named
                        // after the original file.
                        val content = old.readBytes()
                        gzipOut.write(content)
                        gzipOut.closeEntry()
                    }
                }
                // The original is deleted only after both streams close, so a failed write leaves
                // it in place.
                old.delete()

            }
            // This runs whether or not an archive was made.
            if (basicLayerId != 0) {
                AppInfo.setCachedInts(IntArray(5))
            }
            return backupNeeded
        }

        fun getState(): Int {
            return state
        }

        fun setState(s: Int) {
            state = s
        }

        /**
         * Returns 13 only while state is 0: companion init sets state to 47, so flagCode returns 0
         * until setState(0) is called.
         */
        fun flagCode(): Int {
            return if (FileWithBackupWriter.getState() == 0) {
                13
            } else {
                0
            }
        }

        private val strings: Array<String>


        /**
         * XORs each char in place with key xor a mask picked by position mod 7, so applying it
         * twice with the same key restores the input.
         */
        private fun decodeString(
            key: Int,
            chars: CharArray
        ): String {
            val size = chars.size
            var position = 0
            while (size > position) {
                val c = chars[position]
                val column = position % 7
                val mask = when (column) {
                    0 -> {
                        8
                    }

                    1 -> {
                        7
                    }

                    2 -> {
                        40
                    }

                    3 -> {
                        68
                    }

                    4 -> {
                        83
                    }

                    5 -> {
                        18
                    }

                    else -> {
                        58
                    }
                }
                // Example: position 9 gives column 2 and mask 40, and with key 17 the char is
                // XORed with 17 xor 40 = 57.
                chars[position] = ((c.code xor (key xor mask)).toChar())
                position++
            }
            return String(chars).intern()
        }

        /**
         * A one-char input gets an extra XOR with 58; an empty input throws because index 0 does
         * not exist.
         */
        private fun decodeChars(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 58).toChar()
            }
            return charArray
        }

        /**
         * Reads length-prefixed chunks: the first length comes from charCount, and each later
         * length is the char code just after the previous chunk.
         */
        init {
            var charCount = 8
            val strings = ""
            val stringSize = ""
            val startState = 47
            val arraySize = 3
            val array = arrayOfNulls<String>(arraySize)
            setState(startState)
            var tempString: String
            var index = 0
            val stringLen = stringSize.length
            var stringIndex = -1
            while (true) {
                // The increment skips the length char, so after an 8-char chunk at 0..7 the next
                // chunk starts at 9.
                stringIndex++
                val chunk = strings.substring(stringIndex, stringIndex + charCount)
                tempString = decodeString(
                    17,
                    decodeChars(chunk)
                )
                array[index++] = tempString

                stringIndex += charCount
                if (stringIndex >= stringLen) {
                    break
                }
                charCount = strings[stringIndex].code
            }
            this.strings = array as Array<String>
        }
    }
}
