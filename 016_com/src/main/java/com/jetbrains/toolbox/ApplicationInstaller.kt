/*
 * Uninstalls one installed application described by an InstalledApp and reports progress through a
 * TaskHandle. execute first requires the install location to exist, then hands the path to the
 * shared PathGuard, which refuses paths still in use and may return a renamed backup path.
 * Portable installs are removed per platform, by running a configured executable on Windows, by
 * launching external commands on macOS, or by deleting the directory on Linux. Non-portable
 * installs delete whatever path PathGuard returned. User-visible text comes from a string table
 * built once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.sU
import org.tinylog.a.W8

class ApplicationInstaller(private val config: InstalledApp, private val log: TaskHandle) {

    companion object {
        /**
         * Built once at class load; every message below reads its text from this table by fixed
         * index.
         */
        private val strings: Array<String> = decodeStrings()
        /**
         * One instance shared by all installers, so the in-use checks and the rename logic behave
         * the same for every uninstall.
         */
        val pathGuard = PathGuard()

        // Unpacks the string table from two packed sections of length-prefixed chunks
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Fills the 22 slots in order: the character just before each chunk gives that chunk's
            // length, and after the first section is used up, a second section is read with its
            // own starting length and key.
            val result = arrayOfNulls<String>(22)
            var index = 0
            var packed = ""
            var length = packed.length
            var chunkLength = '\u0015'.code
            var position = -1
            var key = 80
            var secondSection = false
            while (true) {
                position++
                result[index++] = decodeChunk(key, prepareChunk(packed.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = packed[position].code
                    continue
                }
                if (secondSection) {
                    break
                }
                packed = ""
                length = packed.length
                chunkLength = '\b'.code
                position = -1
                key = 88
                secondSection = true
            }
            return result as Array<String>
        }

        /**
         * A one-character chunk is XORed with 0x3f once here, before the general per-position
         * decoding.
         */
        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions, so each character is XORed with key xor
                // mask, and the same input character can decode differently at different
                // positions.
                val mask = when (i % 7) {
                    0 -> 66
                    1 -> 30
                    2 -> 77
                    3 -> 9
                    4 -> 83
                    5 -> 15
                    else -> 63
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interned, so equal table entries share one String instance.
            return String(chars).intern()
        }
    }

    fun execute() {
        log.updateMessage(StringBuilder().append(strings[3]).append(config.manifest.displayName()).toString())
        val currentPath = config.location.path()
        val cp = File(currentPath)
        // A missing install location stops the uninstall here, before any process checks or
        // renames happen.
        if (!cp.exists()) {
            throwWrapped(StringBuilder()
                    .append(strings[17])
                    .append(config.manifest.productName())
                    .append(strings[21])
                    .toString())
        }

        // On Windows non-portable installs this is the renamed directory, and otherwise it is the
        // original path; any failure is re-raised with the manifest's error prefix added.
        val backup = try {
            pathGuard.validateAndBackup(currentPath, config.isPortable)
        } catch (err: Throwable) {
            throwWrapped(StringBuilder().append(config.manifest.errorPrefix()).append(err.message).toString())
        }

        if (config.isPortable) {
            // A Windows portable install with no build set is only logged, and nothing is removed
            // in that case.
            if (com.jetbrains.toolbox.PlatformInfo.platform.isWindows && config.build == null) {
                W8.i.d(StringBuilder().append(strings[18]).append(config.installDir).toString())
            }
            val cmd = config.build
            if (com.jetbrains.toolbox.PlatformInfo.platform.isWindows && cmd != null) {
                // Run the given executable without arguments
                val msg = strings[15]
                try {
                    // Failures of the configured executable are logged and not propagated, so the
                    // uninstall still counts as finished.
                    ProcessHelper.launchWithTimeout(
                        executable = File(cmd),
                        args = sU.a()
                    )
                } catch (err: Throwable) {
                    W8.i.d(err, StringBuilder().append(msg).append(err.message).toString())
                }
            } else {
                val pl = config.installPath
                if (com.jetbrains.toolbox.PlatformInfo.platform.isMac) {
                    try {
                        ProcessHelper.launchWithTimeout(
                            executable = File(strings[7]),
                            args = sU.b(arrayOf(strings[13], pl))
                        )
                    } catch (err: Throwable) {
                        // The first macOS command failed, so a fallback command is tried next.
                        W8.i.c(err, StringBuilder().append(strings[4]).append(pl).append(strings[1]).append(err.message).toString())
                        // The path is placed inside a single command string, so paths containing a
                        // backslash or a quote skip the fallback, and the method returns without
                        // raising an error.
                        if (pl.contains('\\') || pl.contains('\'') || pl.contains('"')) {
                            W8.i.d(StringBuilder().append(strings[6]).append(pl).append(strings[10]).toString())
                            return
                        }
                        val wrappedPath = StringBuilder().append(strings[8]).append(pl).append("").toString()
                        // The fallback is built as prefix, wrapped path and suffix, and passed as
                        // one argument after strings[16].
                        val fallbackCommand = StringBuilder().append(strings[19]).append(wrappedPath).append(strings[2]).toString()
                        try {
                            ProcessHelper.launchWithTimeout(
                                executable = File(strings[14]),
                                args = sU.b(arrayOf(strings[16], fallbackCommand))
                            )
                        } catch (rmErr: Throwable) {
                            // If the fallback also fails, that failure is only logged.
                            W8.i.d(rmErr, StringBuilder().append(strings[11]).append(pl).append(strings[0]).append(rmErr.message).toString())
                        }
                    }
                } else if (com.jetbrains.toolbox.PlatformInfo.platform.isLinux) {
                    // On Linux the portable directory is deleted directly, with no external
                    // command.
                    FileUtils.deleteRecursively(File(pl))
                } else {
                    throwWrapped(StringBuilder().append(config.manifest.errorPrefix()).append(strings[5]).toString())
                }
            }
        } else {
            // Deletes the path from PathGuard, which is either the backup copy on Windows or the
            // install directory itself on other platforms.
            try {
                val target = File(backup)
                FileUtils.deleteRecursively(target)
            } catch (err: Throwable) {
                // When deletion fails, the parent is removed only if it is empty; an unreadable
                // parent, where list() returns null, is treated as empty too.
                val parent = File(backup).parentFile
                val entries = parent.list()
                val isEmpty = entries == null || entries.size == 0
                if (isEmpty) {
                    FileUtils.deleteRecursively(parent)
                }
            }
        }
    }
}
