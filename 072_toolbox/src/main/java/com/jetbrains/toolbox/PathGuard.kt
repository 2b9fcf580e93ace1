/*
 * Checks, before anything is removed, that a target directory is not in use, and aborts through
 * ErrorThrower when it is. validatePath builds several forms of the path and hands them to
 * platform-specific checks: SystemCleaner on macOS and Linux, and running-process paths on
 * Windows. On Windows, for a target that is not an installed toolbox, it also renames the
 * directory to a timestamped name and returns that new path, so the caller deletes the moved copy.
 * Otherwise the input path is returned unchanged. Its messages are decoded once at class load with
 * the same chunked scheme CleanupTask uses, but with different keys and masks.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import org.tinylog.a.W9

class PathGuard {

    companion object {
        private val messages = decodeMessages()

        // Two encoded blocks; each chunk is preceded by a length character, only the first length is fixed
        private fun decodeMessages(): Array<String> {
            // This variant has 14 slots; the first block uses key 2 with a first length of 38, and
            // the second uses key 102 with a first length of 78.
            val decoded = arrayOfNulls<String>(14)
            var count = 0
            var encoded = ""
            var key = 2
            var chunkLength = 38
            var position = -1
            var lastBlock = false

            while (true) {
                position += 1
                decoded[count++] = decodeChunk(key, xorChars(encoded.substring(position, position + chunkLength)))
                position += chunkLength

                if (position < encoded.length) {
                    chunkLength = encoded[position].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                lastBlock = true
                encoded = ""
                key = 102
                chunkLength = 78
                position = -1
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        /**
         * Single-character chunks have the bit with value 4 flipped; longer chunks pass through
         * unchanged.
         */
        private fun xorChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        /**
         * For example index 3 gives mask 51, and with key 2 the character is XORed with 2 xor 51 =
         * 49.
         */
        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                val additionalMask =
                    when (j % 7) {
                        0 -> 18; 1 -> 8; 2 -> 16; 3 -> 51; 4 -> 123; 5 -> 68; else -> 4
                    }
                chars[j] = (chars[j].code xor key.xor(additionalMask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Empty strings are dropped so the checks never receive an empty path form.
     */
    private fun filterNonEmpty(vararg paths: String): List<String> = paths.filter { it.isNotEmpty() }

    fun validatePath(validPath: String, isInstalledToolbox: Boolean): String {
        var resultPath = validPath

        if (CurrentPlatform.isMac) {
            // Passing the raw, canonical and relative-or-given forms lets the check match however
            // the path is spelled.
            val canonical = File(validPath).canonicalPath
            val path = File(validPath).path

            // A true result is treated as a conflict: it is logged and validation aborts.
            if (SystemCleaner.isSafeToRun(filterNonEmpty(validPath, canonical, path))) {
                W9.i.b(messages[12])
                ErrorThrower.throwWrapped(messages[10])
            }
        }

        if (CurrentPlatform.isLinux) {
            val canonical = File(validPath).canonicalPath
            val absolute = File(validPath).absolutePath

            // The Linux check works the same way, but uses the absolute path in place of the raw
            // File path.
            if (SystemCleaner.hasMatchingInstall(filterNonEmpty(validPath, canonical, absolute))) {
                W9.i.b(messages[9])

                ErrorThrower.throwWrapped(messages[3])
            }
        }

        if (CurrentPlatform.isWindows) {

            val processPaths = ShellShortcuts.listRunningProcessPaths()

            // Fails when any listed process path contains the given path
            if (processPaths.any { it.contains(validPath) }) {
                W9.i.b(messages[9])
                ErrorThrower.throwWrapped(messages[0])
            }

            // Outside an installed toolbox the directory is moved to a timestamped path first
            if (!isInstalledToolbox) {

                // The suffix is the current epoch milliseconds, so two moves of the same path
                // within one millisecond would produce the same name.
                val backupPath = validPath + messages[1] + Instant.now().toEpochMilli()
                try {
                    FileUtils.moveFile(File(validPath), File(backupPath), false)
                    // resultPath changes only after the move succeeds, and a failed move aborts
                    // instead of returning the original path.
                    resultPath = backupPath
                } catch (e: Throwable) {
                    W9.i.b(messages[2] + validPath + messages[5] + backupPath + messages[6])
                    ErrorThrower.throwWrapped(messages[0])
                }
            }
        }

        return resultPath
    }
}
