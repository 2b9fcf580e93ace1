/*
 * Handles an item described by Checks, reporting progress through ExecutionContext. It first
 * requires the item's file to exist, then hands the file to FileBackup.backupFile and wraps any
 * failure with the handle's error prefix. For detected items it runs the label executable on
 * Windows, launches a command on macOS with a second command as fallback, deletes the path on
 * Linux, and fails on other platforms. For items that are not detected it deletes the backup, and
 * if that throws it removes the parent directory when the directory is empty.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class ProcessRegistry(
    private val settings: Checks,
    private val reporter: ExecutionContext,
) {
    fun install() {
        // The progress message is set before any file work, so it shows even when the checks below
        // fail.
        reporter.setMessage(strings[3] + settings.getHandle().getTitle())
        val filePath = settings.getLocation().getFilePath()
        val file = File(filePath)
        // A missing file aborts before backupFile is reached.
        if (!file.exists()) {
            fail(strings[12] +
                    settings.getHandle().getName() + strings[20])
        }
        val backupPath = try {
            // isDetected is passed as the standalone flag, so for detected items on Windows
            // nothing is moved and backupPath equals filePath.
            FileBackup.backupFile(filePath, settings.isDetected())
        } catch (exc: Throwable) {
            // The result of fail is the value of the try expression, and any throwable from
            // backupFile, including its own fail, is rethrown with the error prefix added.
            fail(settings.getHandle().getErrorPrefix() + exc.message)
        }
        if (settings.isDetected()) {
            // A Windows item with no label is only logged here; it then reaches the final fail
            // below, because neither the macOS nor the Linux branch matches.
            if (CpuIdentifier.instance.isWindows() &&
                settings.getLabel() == null
            ) {
                W7.i.d(strings[1] + settings.getDirectory())
            }
            val labelPath = settings.getLabel()
            if (CpuIdentifier.instance.isWindows() && labelPath != null) {
                val errMsg = strings[19]
                try {
                    // The label file runs with no arguments, and its errors are logged but not
                    // rethrown.
                    ProcessLauncher.executeWithTimeout(File(labelPath),
                        emptyList())
                } catch (exc: Throwable) {
                    W7.i.d(exc, errMsg + exc.message)
                }
            } else {
                val confPath = settings.getPath()
                if (CpuIdentifier.instance.isMac()) {
                    try {
                        // The first macOS attempt runs a table-named executable with a table
                        // argument and confPath.
                        ProcessLauncher.executeWithTimeout(File(strings[11]), listOf(strings[17], confPath))
                    } catch (e: Throwable) {
                        W7.i.c(e, strings[9] + confPath + strings[4] + e.message)
                        // Paths containing a backslash, a single quote or a double quote are not
                        // used in the fallback, because the fallback splices confPath into a
                        // single argument string by concatenation.
                        if (confPath.contains('\\') || confPath.contains('\'') || confPath.contains('"')) {
                            W7.i.d(strings[7] + confPath + strings[18])
                        } else {
                            try {
                                val appScriptPath = strings[16] + confPath + ""
                                ProcessLauncher.executeWithTimeout(File(strings[0]),
                                    listOf(strings[10], strings[21] + appScriptPath + strings[15]))
                            } catch (err: Throwable) {
                                // A failure of the fallback is logged and install still returns
                                // normally.
                                W7.i.d(err, strings[8] + confPath + strings[14] + err.message)
                            }
                        }
                    }
                } else if (CpuIdentifier.instance.isLinux()) {
                    FileCopier.deleteFile(File(confPath))
                } else {
                    fail(settings.getHandle().getErrorPrefix() + strings[6])
                }
            }
        } else {
            try {
                FileCopier.deleteFile(File(backupPath))
            } catch (exc: Throwable) {
                // File.list returns null when parent is not a readable directory; in that case, or
                // when it has no entries, the parent itself is deleted.
                val parent = File(backupPath).parentFile
                val children = parent.list()
                if (children == null || children.isEmpty()) {
                    FileCopier.deleteFile(parent)
                }
            }
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from its encoded form.
        private fun decodeStrings(): Array<String> {
            // Twenty-two slots are filled in two passes, following the same chunk and length
            // scheme as FileBackup's table.
            val result = arrayOfNulls<String>(22)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 18
            var key = 13
            var index = -1
            var lastPart = false
            while (true) {
                index++
                result[count++] = decode(key, unmask(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                } else if (lastPart) {
                    break
                } else {
                    data = ""
                    length = data.length
                    chunkLength = 15
                    key = 115
                    index = -1
                    lastPart = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2b).toChar()
            }
            return chars
        }

        /**
         * The salt cycles by index modulo 7; for example, key 13 at index 0 XORs with 13 xor 88 =
         * 85.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 88
                    1 -> 68
                    2 -> 86
                    3 -> 119
                    4 -> 94
                    5 -> 111
                    else -> 43
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
