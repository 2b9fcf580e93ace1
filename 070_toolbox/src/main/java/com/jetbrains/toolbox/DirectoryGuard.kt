/*
 * Decides whether a directory can be used, with one check per operating system. On macOS and Linux
 * it asks ProcessChecker whether a process runs from, or is linked to, any non-empty form of the
 * directory's path. If so, it logs and reports through ErrorLog.failWithAll. On Windows it scans
 * ProcessMonitor's running process paths the same way, then, unless told to skip, moves the
 * directory to a timestamped sibling and hands that location back. All messages are indexed
 * entries of a string table built once, when the companion is initialized.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

/**
 * The constructor is private, so all behaviour is reached through the companion.
 */
internal class DirectoryGuard private constructor() {
    companion object {
        /**
         * Indexes used below must stay under 16, the size of the table.
         */
        private val strings: Array<String> = decodeStrings()

        /**
         * Checks [dir] against the platform-specific checks and, on Windows, moves it to a
         * timestamped sibling unless [skipMoving] is set. Returns the directory to continue with.
         */
        fun resolveSafeDirectory(
            dir: File,
            skipMoving: Boolean,
        ): File {
            // Empty path forms are dropped, so the checker only ever sees non-empty strings.
            if (Platform.isMacOs() && ProcessChecker.isRunningWithAnyPath(filterNonEmpty(dir.absolutePath, dir.canonicalPath, dir.path))) {
                val message = strings[12]
                Logger.info(message)
                ErrorLog.failWithAll(strings[0])
            }
            if (Platform.isLinuxOs() && ProcessChecker.isLinkedToAnyPath(filterNonEmpty(dir.path, dir.canonicalPath, dir.absolutePath))) {
                val message = strings[15]
                Logger.info(message)
                ErrorLog.failWithAll(strings[9])
            }
            if (Platform.isWindowsOs()) {
                // This is a substring test, so a directory /opt/app also matches a process under
                // /opt/app2/bin.
                if (ProcessMonitor.runningProcessPaths.any { it.contains(dir.canonicalPath) }) {
                    val message = strings[15]
                    Logger.info(message)
                    ErrorLog.failWithAll(strings[10])
                }
                if (!skipMoving) {
                    // The new name is the canonical path, then a table separator, then the current
                    // epoch milliseconds, so repeated moves get distinct names.
                    val old = File(dir.canonicalPath + strings[8] + Instant.now().toEpochMilli())
                    try {
                        FileUtils.moveFile(dir, old, false)
                    } catch (e: Throwable) {
                        val builder = StringBuilder()
                        Logger.info(builder.append(strings[3]).append(dir).append(strings[5]).append(old).append(strings[13]).toString())
                        ErrorLog.failWithAll(strings[10])
                    }
                    // The caller continues with the moved location rather than the original.
                    return old
                }
            }
            return dir
        }

        /**
         * Keeps the order of the arguments and removes only empty strings.
         */
        private fun filterNonEmpty(vararg path: String): List<String> =
            path.filter { it.isNotEmpty() }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a single-character input is altered. Longer inputs pass through unchanged.
                chars[0] = (chars[0].code xor 0x25).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask that cycles every seven positions. For key 118 at
         * index 9, 9 % 7 = 2 gives mask 21, and 118 xor 21 = 99. The result is interned.
         */
        private fun decryptChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 42
                    1 -> 88
                    2 -> 21
                    3 -> 76
                    4 -> 96
                    5 -> 42
                    else -> 37
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        // Builds the string table from two length-prefixed encoded blocks, each with its own key.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(16)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 39
            // Offset starts at -1 and is incremented before each read, so the length char in front
            // of every chunk is skipped.
            var offset = -1
            var key = 118
            var secondPart = false
            while (true) {
                offset++
                result[count++] = decryptChars(key, decodeChars(data.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    // After the first chunk, each chunk length is the code of the char that
                    // follows the previous chunk.
                    chunk = data[offset].code
                    continue
                }
                if (secondPart) break
                data = ""
                length = data.length
                chunk = 17
                offset = -1
                key = 47
                secondPart = true
            }
            // The cast holds only when both blocks together fill all 16 slots.
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
