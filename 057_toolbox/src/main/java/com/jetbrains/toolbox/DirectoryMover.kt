/*
 * Moves a directory aside to a timestamped sibling path, after optional checks on whether its
 * paths are flagged by path checking, path scanning or running processes. Settings flags choose
 * which checks run, and each failed check logs a message and reports it through ErrorLogger.fatal.
 * The move happens only inside the process-check branch, so with that setting off the directory is
 * returned unchanged. Message texts come from a companion array that is built once from encoded
 * tables.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.io.File
import java.time.Instant

class DirectoryMover private constructor() {
    /**
     * Returns the new location when the move succeeds, otherwise the original dir; skipMoving
     * suppresses only the move, not the checks.
     */
    fun moveAside(dir: File, skipMoving: Boolean): File {
        if (Settings.instance.pathCheckEnabled) {
            if (ProcessRunner.instance.checkPaths(nonEmptyStrings(dir.absolutePath, dir.canonicalPath, dir.path))) {
                Logger.info(decodedStrings[5])
                ErrorLogger.fatal(decodedStrings[13])
            }
        }
        if (Settings.instance.pathScanEnabled) {
            if (ProcessRunner.instance.scanForPaths(nonEmptyStrings(dir.path, dir.canonicalPath, dir.absolutePath))) {
                Logger.info(decodedStrings[8])
                ErrorLogger.fatal(decodedStrings[6])
            }
        }
        if (Settings.instance.processCheckEnabled) {
            val runningProcessPaths = BinaryFiles.instance.runningProcessPaths
            // This is a substring match on the canonical path, so a process running from a
            // subdirectory also counts.
            if (runningProcessPaths.any { it.contains(dir.canonicalPath) }) {
                Logger.info(decodedStrings[8])
                ErrorLogger.fatal(decodedStrings[9])
            }
            if (!skipMoving) {
                // For canonical path /x/app at epoch millis 1234, the target is /x/app, then
                // decodedStrings[12], then 1234.
                val outputFile = File("${dir.canonicalPath}${decodedStrings[12]}${Instant.now().toEpochMilli()}")
                try {
                    FileUtils.moveFile(dir, outputFile, false)
                    return outputFile
                } catch (e: Throwable) {
                    // Any Throwable is caught here, errors included, and both source and target
                    // are logged; if fatal returns, control falls through to return dir.
                    Logger.info("${decodedStrings[3]}${dir}${decodedStrings[14]}${outputFile}${decodedStrings[4]}")
                    ErrorLogger.fatal(decodedStrings[9])
                }
            }
        }
        return dir
    }

    /**
     * Keeps the non-empty paths in argument order, and duplicates such as identical absolute and
     * canonical paths are kept.
     */
    private fun nonEmptyStrings(vararg path: String): List<String> {
        val flags = ControlFlags.flags()
        val result = ArrayList<String>()
        for (s in path) {
            if (s.isNotEmpty()) {
                result.add(s)
            }
            // Only the first entry is considered when flags are present
            if (flags != null) {
                // With flags present and an empty first path, the result is empty.
                break
            }
        }
        return result
    }

    companion object {
        /**
         * Built once when the companion initializes; the indexes used above fall between 3 and 14
         * of the 16 slots.
         */
        private val decodedStrings: Array<String> = decodeAll()

        // Decodes the length-prefixed chunks of both encoded tables into one array
        private fun decodeAll(): Array<String> {
            val result = arrayOfNulls<String>(16)
            var count = 0
            var encoded = ""
            var length = "".length
            var chunkLength = 16
            var index = -1
            var key = 108
            var secondPass = false
            while (true) {
                // Each chunk starts one past index, which skips the length character read in the
                // previous step.
                index++
                val chunk = encoded.substring(index, index + chunkLength)
                result[count++] = decode(key, prepare(chunk))
                index += chunkLength
                if (index < length) {
                    chunkLength = encoded[index].code
                    continue
                }
                if (secondPass) {
                    break
                }
                // The second table is read with key 63 and a first chunk length of 6, and its
                // strings are appended to the same result.
                secondPass = true
                encoded = ""
                length = "".length
                chunkLength = 6
                index = -1
                key = 63
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character chunks get this extra xor with 0x60 before the shared
            // decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x60).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7, so positions 0 and 7 share mask 90.
                val mask = when (i % 7) {
                    0 -> 90
                    1 -> 81
                    2 -> 29
                    3 -> 10
                    4 -> 23
                    5 -> 5
                    else -> 96
                }
                // At position 0 with key 108, the char is xored with 108 xor 90, which is 54.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
