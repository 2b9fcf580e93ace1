/*
 * Uninstalls or deletes the directory described by options, reporting progress through log.
 * execute first checks that the location exists, then asks the shared PathGuard to validate it
 * (PathGuard may also move it aside and return a new path), and only then removes anything. For an
 * installed target it runs the known uninstaller on Windows. Otherwise it runs an external command
 * on macOS, retrying once with a second command, deletes directly on Linux, and fails on any other
 * platform. For a target that is not installed it deletes the validated path, falling back to the
 * parent directory. All user-facing and log text comes from the messages array, which is built
 * once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W9

/**
 * options supplies the title, name, location, install flag and uninstaller path; log only receives
 * the progress message.
 */
class CleanupTask(private val options: ChannelInfo2, private val log: DownloadController) {

    companion object {
        private val messages = decodeMessages()
        /**
         * One PathGuard instance is shared by every CleanupTask.
         */
        val pathGuard = PathGuard()

        // Two encoded blocks; each chunk is preceded by a length character, only the first length is fixed
        private fun decodeMessages(): Array<String> {
            // The loop fills 22 slots: it decodes chunkLength characters, then reads the character
            // after the chunk as the next chunk's length, and when a block runs out it switches
            // once to the second block with key 23 and starting length 15; the cast assumes every
            // slot was filled.
            val decoded = arrayOfNulls<String>(22)
            var count = 0
            var encoded = ""
            var key = 97
            var chunkLength = 40
            var position = -1
            var lastBlock = false

            while (true) {
                position += 1
                // Adding 1 to position skips the length character, so the starting value of -1
                // makes the first chunk begin at index 0.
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
                key = 23
                chunkLength = 15
                position = -1
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        /**
         * Only single-character chunks are altered, by flipping the 0x10 bit; longer chunks pass
         * through unchanged.
         */
        private fun xorChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x10).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key combined with a mask picked by index modulo 7; for
         * example index 8 gives 8 % 7 = 1, mask 108, and with key 97 the character is XORed with
         * 97 xor 108 = 13.
         */
        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                val additionalMask =
                    when (j % 7) {
                        0 -> 56; 1 -> 108; 2 -> 5; 3 -> 14; 4 -> 4; 5 -> 118; else -> 16
                    }
                chars[j] = (chars[j].code xor key.xor(additionalMask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun execute() {
        log.setMessage(messages[17] + options.data.title)
        val validPath = options.location.path
        // A missing location aborts before any validation or deletion happens.
        if (!File(validPath).exists()) {
            ErrorThrower.throwWrapped(messages[15] + options.data.name + messages[20])
        }

        // The returned path is the one to delete later, either the original path or the
        // moved-aside path on Windows; any validation failure is rethrown with the target's error
        // prefix.
        val backupPath: String = try {
            pathGuard.validatePath(validPath, options.isInstalled)
        } catch (e: Throwable) {
            ErrorThrower.throwWrapped(options.data.errorPrefix + e.message)
        }

        if (options.isInstalled) {
            // This only logs a warning; without an uninstaller the code continues into the
            // platform switch below.
            if (CurrentPlatform.isWindows && options.nonEmptyValue == null) {
                W9.i.d(messages[0] + options.directory)
            }

            // Windows: run the uninstaller when one is known
            val uninstallerPath: String? = options.nonEmptyValue
            if (CurrentPlatform.isWindows && uninstallerPath != null) {
                val errorMessage = messages[2]

                try {
                    // A failing uninstaller is only logged, so execute still returns normally.
                    SystemCleaner.runWithTimeout(File(uninstallerPath), emptyList())
                } catch (e: Throwable) {
                    W9.i.d(e, errorMessage + e.message)
                }

            } else {
                val path: String = options.path

                when {
                    CurrentPlatform.isMac -> {
                        try {
                            // The external command receives a fixed argument followed by the raw
                            // path.
                            SystemCleaner.runWithTimeout(File(messages[1]), listOf(messages[19], path))
                        } catch (e: Throwable) {
                            W9.i.c(
                                    e,
                                    messages[21] + path + messages[16] + e.message
                            )

                            // Paths containing quote or backslash characters are not retried
                            if (path.contains('\\') || path.contains('\'') || path.contains('"')) {
                                W9.i.d(messages[9] + path + messages[14])
                                return
                            }

                            // The path is spliced between fixed pieces into one argument, which is
                            // why paths with quotes or backslashes were rejected just above.
                            val escapedPath = messages[11] + messages[13] + path + messages[18]

                            try {
                                // A failed retry is only logged; nothing is thrown to the caller.
                                SystemCleaner.runWithTimeout(File(messages[5]), listOf(messages[7], escapedPath))
                            } catch (retryError: Throwable) {
                                W9.i.d(
                                        retryError,
                                        messages[4] + path + messages[6] + retryError.message
                                )
                            }
                        }
                    }
                    CurrentPlatform.isLinux -> {
                        // On Linux the installed directory is deleted directly, and any exception
                        // propagates.
                        FileUtils.deleteFile(File(path))
                    }
                    else -> ErrorThrower.throwWrapped(options.data.errorPrefix + messages[10])
                }
            }
        } else {
            try {
                // For a target that is not installed, the path returned by validatePath is
                // deleted.
                FileUtils.deleteFile(File(backupPath))
            } catch (e: Throwable) {
                // Delete the parent directory only when it is empty or cannot be listed
                val parent = File(backupPath).parentFile
                // list() returns null when the parent cannot be listed, and that case is treated
                // like an empty directory.
                val files = parent.list()

                if (files == null || files.size == 0) {
                    FileUtils.deleteFile(parent)
                }
            }
        }
    }
}
