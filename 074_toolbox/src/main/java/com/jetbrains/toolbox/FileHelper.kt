/*
 * Checks whether a directory is used by a running process before work on it, and on Windows moves
 * it aside to a time-stamped name. guardDirectory branches on the platform flags from env. When a
 * check matches, it logs a message and calls throwWrapped. Otherwise it returns the directory as
 * given, or the new location after a move. Message texts come from a table built once when the
 * companion object loads.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

class FileHelper private constructor() {
    fun guardDirectory(dir: File, skipMoving: Boolean): File {
        if (env.isMac) {
            // The absolute, canonical and plain path forms are all passed, with empty ones
            // dropped, so the check sees each non-empty spelling of the directory.
            if (ScriptRunner.instance.hasMatchingProcess(
                nonEmpty(dir.absolutePath, dir.canonicalPath, dir.path))) {
                Logger.info(strings[13])
                throwWrapped(strings[7])
            }
        }

        if (env.isLinux) {
            // Linux passes the same three forms, only in a different order.
            if (ScriptRunner.instance.hasMatchingEntry(
                nonEmpty(dir.path, dir.canonicalPath, dir.absolutePath))) {
                Logger.info(strings[8])
                throwWrapped(strings[12])
            }
        }

        if (env.isWindows) {
            // Abort when a running process lives inside the target folder.
            if (Encoder.instance.runningProcessPaths.any { p: String ->
                p.contains(dir.canonicalPath)
            }) {
                Logger.info(strings[8])
                throwWrapped(strings[2])
            }

            // Otherwise move the folder aside under a time-stamped name, unless the caller asked not to.
            if (!skipMoving) {
                // The canonical path C:\app at millis 5000 gives C:\app, then strings[0], then
                // 5000.
                val newName = File(dir.canonicalPath + strings[0] + Instant.now().toEpochMilli())
                try {
                    FileCopier.moveFile(dir, newName, false)
                    return newName
                } catch (e: Throwable) {
                    Logger.info(strings[4] + dir + strings[11] + newName + strings[15])
                    throwWrapped(strings[2])
                }
            }
        }

        // Reached on macOS or Linux when nothing matched, or on Windows when skipMoving is true.
        return dir
    }

    /**
     * Keeps the argument order and skips empty strings, so all-empty input gives an empty list.
     */
    private fun nonEmpty(vararg path: String): List<String> {
        val collection = mutableListOf<String>()
        for (p in path) {
            if (p.isNotEmpty()) {
                collection.add(p)
            }
        }
        return collection
    }

    companion object {
        /**
         * Sixteen slots; the second blob fills slots from the index the first call returned.
         */
        private val strings: Array<String> = unpackStrings()

        private fun unpackStrings(): Array<String> {
            val result = arrayOfNulls<String>(16)
            var count = unpackBlob("", 8, 125, result, 0)
            count = unpackBlob("", 17, 60, result, count)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Each blob is a run of segments; every segment after the first is prefixed by its length as a char.
        private fun unpackBlob(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            // Returns the next free slot so calls chain. With firstLength 8, the first segment is
            // chars 0 to 7. The char at 8 gives the next length, read from position 9.
            var count = start
            var pos = 0
            var segmentLength = firstLength
            while (true) {
                out[count++] = decode(key, blob.substring(pos, pos + segmentLength))
                pos += segmentLength
                if (pos >= blob.length) {
                    return count
                }
                segmentLength = blob[pos].code
                pos++
            }
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            // A single-char text gets one extra xor before the loop.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1c).toChar()
            }
            for (index in chars.indices) {
                // The mask repeats every seven positions, so index 7 uses the same mask as index
                // 0, combined with key.
                val mask = when (index % 7) {
                    0 -> 78
                    1 -> 112
                    2 -> 69
                    3 -> 58
                    4 -> 107
                    5 -> 49
                    else -> 28
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
