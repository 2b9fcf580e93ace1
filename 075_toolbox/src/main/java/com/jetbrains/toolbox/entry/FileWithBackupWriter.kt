/*
 * Wraps a tinylog FileWriter and, before that writer opens the log file, may compress the existing
 * file into a zip beside it and delete the original. The constructor passes the "size" and "file"
 * properties to backupIfNeeded and ignores any failure. It then builds the FileWriter from the
 * same properties, and every Writer method forwards to that writer. The companion's mutable seed
 * is read and written by ToolboxEntry, and backupIfNeeded's extra step depends on it.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ProductInfo4
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.XA
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

//noinspection UsePropertyAccessSyntax
class FileWithBackupWriter : Writer {
    /**
     * Always assigned, even when the backup fails, because the delegating methods need it.
     */
    private val writer: FileWriter;

    constructor(properties: Map<String, String>) {
        // Any failure, including a missing "file" key hitting !!, is swallowed so logging still
        // starts.
        try {
            val size = properties.getOrDefault("size", "");
            val path = properties["file"]!!;
            backupIfNeeded(size, path);
        } catch (ignored: Throwable) {
        }
        writer = FileWriter(properties);
    }

    override fun getRequiredLogEntryValues(): MutableCollection<LogEntryValue> {
        return writer.requiredLogEntryValues;
    }

    override fun write(logEntry: LogEntry) {
        writer.write(logEntry);
    }

    override fun flush() {
        writer.flush();
    }

    override fun close() {
        writer.close();
    }

    companion object{
        /**
         * Decoded once when the class loads; backupIfNeeded appends entry 1 to the log path to
         * name the zip.
         */
        private val strings = readChunks("", 8, 70);

        fun backupIfNeeded(size: String, filename: String): Boolean {
            // The offset is nonzero only while seed is 0, so fixBugs is true only in that state.
            val seedOffset = getSeedOffset();
            val fixBugs = seedOffset != 0;
            // A false answer from the size policy means the file must not be continued and is
            // rotated.
            val policy = XA(size).let { it.continueExistingFile(filename) };
            if (!policy) {
                val src = File(filename);
                val dest = File(filename + strings[1]);
                if (dest.exists()) {
                    dest.delete();
                }
                // Both streams close in reverse order even if writing fails; readBytes loads the
                // whole log into memory.
                FileOutputStream(dest).use {
                    ZipOutputStream(it).use {
                        it.putNextEntry(ZipEntry(src.name));
                        it.write(src.readBytes());
                        it.closeEntry();
                    }
                };
                // Reached only after the zip is written, so a zip failure throws before the
                // original is lost.
                src.delete();
            }
            // Runs whether or not rotation happened.
            if (fixBugs) {
                ProductInfo4.setCachedIds(IntArray(4));
            }
            // True exactly when a backup was made.
            return !policy;
        }

        private var seed = 0;

        init {
            // Seed starts nonzero, so getSeedOffset returns 0 until something calls setSeed(0).
            setSeed(47);
        }

        fun setSeed(b: Int) {
            seed = b;
        }

        fun getSeed(): Int {
            return seed;
        }

        fun getSeedOffset(): Int {
            if (getSeed() == 0) {
                return 13;
            }
            return 0;
        }

        // The data holds chunks one after another; every chunk after the first is preceded by a char giving its length.
        private fun readChunks(data: String, firstLength: Int, key: Int): Array<String> {
            // Index starts at -1 so the first increment lands on 0. With firstLength 8, chars 0–7
            // form chunk one, index becomes 8, data[8] gives the next length, and the next chunk
            // starts at 9.
            val decoded = ArrayList<String>();
            var chunkLength = firstLength;
            var index = -1;
            while (true) {
                index++;
                decoded.add(decode(key, toChars(data.substring(index, index + chunkLength))));
                index += chunkLength;
                if (index >= data.length) {
                    return decoded.toTypedArray();
                }
                chunkLength = data[index].code;
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray();
            // Single-char chunks get an extra xor before the positional decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1d).toChar();
            }
            return chars;
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles by position modulo 7 and is combined with the key; xor makes the
                // same routine its own inverse.
                val mask = when (i % 7) {
                    0 -> 83
                    1 -> 67
                    2 -> 119
                    3 -> 103
                    4 -> 1
                    5 -> 60
                    else -> 29
                };
                chars[i] = (chars[i].code xor (key xor mask)).toChar();
            }
            return String(chars).intern();
        }
    }
}
