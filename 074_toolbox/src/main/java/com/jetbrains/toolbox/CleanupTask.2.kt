/*
 * Uninstalls a toolbox item: it shows a confirmation dialog picked by the item's type, checks that
 * the item's location exists and passes it through guardDirectory. Local items are removed by
 * platform: on macOS a script in the data directory is run, on Windows an external program is run
 * against the install path with one fallback command, on Linux the install path is deleted, and
 * any other case aborts. Non-local items have their guarded location deleted, with the parent
 * directory as a fallback. All texts and command names come from a string table that the companion
 * object builds once.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class CleanupTask constructor(private val item: ToolboxItem, private val notifier: DialogShower) {

    /**
     * The dialog is shown before any file work starts, and each abort call ends the run at that
     * point.
     */
    suspend fun runCleanup() {
        val message = if (item.info.type == strings[14]) {
            val description = getI18n().tr(strings[2], item.info.name)
            val buttonMessage = getI18n().tr(strings[20])
            DialogModel(description, buttonMessage)
        } else {
            val description = getI18n().tr(strings[22], item.info.name)
            val buttonMessage = getI18n().tr(strings[0])
            DialogModel(description, buttonMessage)
        }
        notifier.show(message)

        val location = item.location.file

        // A missing location stops the run before guardDirectory or any deletion is reached.
        if (!location.exists()) abort("${strings[3]}${item.info.type}${strings[30]}")

        // Any failure here becomes an abort that joins the item's description with the exception
        // message; the result is used only by the non-local branch.
        val guardedLocation = try {
            guardDirectory(location, item.isLocal)
        } catch (e: Throwable) {
            abort("${item.info.description}${e.message}")
        }

        if (item.isLocal) {
            if (AppEnvironment.instance.isMac()) {
                // This is only logged: with no data directory, the check below fails and control
                // moves on to the install-path branch.
                if (item.dataDir == null) {
                    Logger.c("${strings[15]}${item.id}")
                }
            }
            val dataDir = item.dataDir
            if (AppEnvironment.instance.isMac() && dataDir != null) {
                val problemMsg = strings[26]
                try {
                    // Script failures are logged and swallowed, so the run still completes
                    // normally.
                    ScriptRunner.executeWithTimeout(File(dataDir), listOf<String>())
                } catch (e: Throwable) {
                    Logger.error(e, "$problemMsg${e.message}")
                }
            } else {
                val potentialFragileService = item.installPath

                if (AppEnvironment.instance.isWindows()) {
                    try {
                        // The first attempt passes the install path as its own argument, and only
                        // a failure here leads to the second attempt.
                        ScriptRunner.executeWithTimeout(File(strings[27]), listOf(strings[10], potentialFragileService))
                    } catch (e: Throwable) {
                        Logger.c(e, "${strings[8]}${potentialFragileService}${strings[18]}${e.message}")
                        // No elevated retry when the path contains backslashes or quotes
                        if (potentialFragileService.contains('\\') || potentialFragileService.contains('\'') || potentialFragileService.contains('"')) {
                            Logger.c("${strings[25]}${potentialFragileService}${strings[23]}")
                        } else {

                            // The second attempt wraps the path between table entries inside a
                            // single command string, handed to another program as one argument;
                            // its failure is only logged.
                            val escapedLocation = "${strings[6]}${potentialFragileService}${""}"
                            val cmdString = "${strings[4]}${escapedLocation}${strings[1]}"

                            try {
                                ScriptRunner.executeWithTimeout(File(strings[19]), listOf(strings[13], cmdString))
                            } catch (e: Throwable) {
                                Logger.error(e, "${strings[9]}${potentialFragileService}${strings[17]}${e.message}")
                            }
                        }
                    }
                } else if (AppEnvironment.instance.isLinux()) {
                    // On Linux the install path is deleted, not the guarded location.
                    val directoryToRemove = File(potentialFragileService)
                    FileCopier.deleteRecursively(directoryToRemove)
                } else {
                    abort("${item.info.description}${strings[16]}")
                }
            }
        } else {
            try {
                // If this fails, the parent is deleted only when it has no entries or cannot be
                // listed, because list() returns null; a parent that still has children is left in
                // place, and errors from the fallback are not caught.
                FileCopier.deleteRecursively(guardedLocation)
            } catch (e: Throwable) {
                //try the parent
                val parent = guardedLocation.parentFile
                val children = parent.list()
                if (children != null) {
                    if (children.isEmpty()) {
                        FileCopier.deleteRecursively(parent)
                    }
                } else {
                    FileCopier.deleteRecursively(parent)
                }
            }
        }
    }


    companion object {
        /**
         * It is filled once in init and read by fixed index throughout runCleanup.
         */
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(31)
            var pos = 0
            // Two packed blocks; each entry after the first is preceded by a char holding its length
            var data = ""
            var mask = 16
            var chunkLength = 13
            var start = -1
            // Each step reads chunkLength chars from start and decodes them with the block's mask.
            // The char right after the chunk gives the next length. Running past the end of the
            // first block switches to the second block and its mask, and running past the second
            // block ends the loop.
            while (true) {
                start++
                val chunk = data.substring(start, start + chunkLength)
                val charArray = prepareKey(chunk)
                val result = decryptString(mask, charArray)
                decoded[pos++] = result

                start += chunkLength

                if (start < data.length) {
                    chunkLength = data[start].toInt()
                } else if (mask == 16) {
                    data = ""
                    mask = 43
                    chunkLength = 24
                    start = -1
                } else {
                    break
                }
            }
            // The cast holds only if the two blocks together fill all 31 slots.
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun prepareKey(data: String): CharArray {
            val charArray = data.toCharArray()
            // A one-char chunk has its char XORed with 81 before decryptString, while longer
            // chunks pass through unchanged.
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].toInt() xor 81).toChar()
            }
            return charArray
        }

        private fun decryptString(key: Int, array: CharArray): String {
            for (i in array.indices) {
                val c = array[i]
                // The per-position value repeats every 7 chars: index 9 uses 9 % 7 = 2, so 27,
                // which is XORed with the block mask before being applied to the char.
                val maskedKey = when (i % 7) {
                    0 -> 72
                    1 -> 86
                    2 -> 27
                    3 -> 51
                    4 -> 34
                    5 -> 126
                    else -> 81
                }
                array[i] = (c.toInt() xor (key xor maskedKey)).toChar()
            }
            return String(array).intern()
        }
    }
}
