/*
 * Uninstalls a local feed item. start() first checks the channel directory, then asks
 * checkRunningApplications whether any process is running from it. On Windows, for items that are
 * not detected, that call also renames the directory to a timestamped sibling and returns the new
 * path. Detected items are removed per platform: by their Windows uninstaller, by an external
 * process with a fallback on macOS, or by recursive deletion on Linux. Other items have the
 * returned directory deleted, and its parent as well once it is empty. Texts come from two decoded
 * string tables, one read by the instance and one by the companion, so the same index means
 * different text in each.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import java.time.Instant
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

/**
 * Responsible for running uninstall action on the item.
 */
class ApplicationUninstallAction(
    private val item: LocalFeedItem,
    private val progress: ActionProgress
) {
    /**
     * Reads the Decoder table, not the companion's table of the same name, so every strings[n]
     * inside start() indexes the 25-entry array.
     */
    private val strings = Decoder.strings

    /**
     * Run the uninstall process.
     */
    suspend fun start() {
        progress.update(i18n.tr(strings[21]))

        val channelDirectory = item.channel.channelDirectory
        // A missing channel directory goes to errorResult before any process check or deletion.
        if (!channelDirectory.exists()) {
            errorResult(strings[9] + "${item.feedItem.applicationType}" + strings[20])
        }
        // Detected items pass skipMoving = true, so on Windows they are not renamed and the
        // returned File is the channel directory itself; any throwable from the check is reported
        // with the item's full name and version.
        val fileToDelete: File = try {
            checkRunningApplications(channelDirectory, item.isDetected)
        } catch (e: Throwable) {
            errorResult(item.feedItem.presentableFullNameAndVersion + e.message)
        }

        if (item.isDetected) {
            // A detected Windows item with no uninstaller is only logged here; it then skips the
            // macOS and Linux branches and reaches the errorResult call after them.
            if (OS.isWindows() && item.uninstaller == null) {
                Logger.error(strings[4] + item.applicationDir)
            }

            val uninstallerOnWindows = item.uninstaller
            if (OS.isWindows() && uninstallerOnWindows != null) {
                try {
                    // The uninstaller runs with no arguments, and its failure is logged, not
                    // rethrown; the method returns either way, so no directory is deleted on this
                    // path.
                    Processes.executeProcessAndWait(File(uninstallerOnWindows), listOf())
                } catch (e: Throwable) {
                    Logger.error(e, strings[7] + e.message)
                }
                return
            }

            val installDir = item.installDir
            if (OS.isMac()) {
                try {
                    // First attempt on macOS: run an external process with a decoded argument and
                    // the install directory; the fallback below runs only if this throws.
                    Processes.executeProcessAndWait(File(strings[5]), listOf(strings[14], installDir))
                } catch (e: Throwable) {
                    Logger.warn(e, strings[2] + installDir + strings[18] + e.message)
                    // Paths with backslashes or quotes are not embedded into the fallback command.
                    if (installDir.contains('\\') || installDir.contains('\'') || installDir.contains('"')
                    ) {
                        Logger.error(strings[3] + installDir + strings[0])
                        return
                    }
                    try {
                        // installDir is joined into this text as is, with no escaping, which is
                        // why the character check above sends such paths away before this point.
                        val sbashQuotedValue = strings[10] + installDir + ""
                        val messageValue = strings[22] + sbashQuotedValue + strings[17]
                        Processes.executeProcessAndWait(File(strings[19]), listOf(strings[24], messageValue))
                    } catch (e: Throwable) {
                        Logger.error(e, strings[15] + installDir + strings[8] + e.message)
                    }
                }
                return
            }

            if (OS.isLinux()) {
                // Linux removes the install directory and returns, so the channel directory
                // cleanup below does not run for detected items.
                removeDirectoryRecursive(File(installDir))
                return
            }
            // Reached by a detected item that none of the platform branches handled, such as a
            // Windows item without an uninstaller.
            errorResult(item.feedItem.presentableFullNameAndVersion + strings[11])
        }
        Logger.info(strings[6] + fileToDelete)
        try {
            // A failed removal is not reported, but the finally block still runs, so an empty
            // parent is cleaned up either way.
            removeDirectoryRecursive(fileToDelete)
        } catch (e: Throwable) {
        } finally {
            val parent = fileToDelete.parentFile
            // File.list returns null when the parent cannot be listed as a directory; that case is
            // treated like an empty one, so removing the parent is attempted too.
            val filesNotDeleted = parent.list()
            // If file list is empty, delete parent folder as well.
            if (filesNotDeleted == null || filesNotDeleted.isEmpty()) {
                removeDirectoryRecursive(parent)
            }
        }
    }

    private object Decoder {
        val strings: Array<String> = decodeStrings()

        /**
         * Convert String to CharArray with possible XOR of first char
         */
        private fun toXorChars(s: String): CharArray {
            val chars: CharArray = s.toCharArray()
            if (chars.size < 2) {
                // Only a single-char string is changed here; longer strings pass through
                // untouched.
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            return chars
        }

        /*
        Has side effect! Mutates content in place!
         */
        private fun decodeString(keySeed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val c = chars[i].code
                // The salt repeats every seven positions, so index 8 uses the same salt as index
                // 1; each char is XORed with keySeed xor salt, and running the same pass twice
                // gives back the input.
                val salt = when (i % 7) {
                    0 -> 0x49
                    1 -> 0x02
                    2 -> 0x3E
                    3 -> 0x56
                    4 -> 0x61
                    5 -> 0x54
                    else -> 0x38
                }
                chars[i] = (c xor (keySeed xor salt)).toChar()
            }
            // Interning lets equal decoded texts share one String instance.
            return String(chars).intern()
        }

        // Each encoded string is preceded by a char holding its length; the data comes in two parts.
        private fun decodeStrings(): Array<String> {
            val result = Array(25) { "" }
            var i = 0
            var data = ""
            var keySeed = 98
            var currentBlock = 'B'.code
            var p = -1
            var secondPart = false

            // Example: with a block length of 3 at p = 0, the slice is substring(0, 3), p becomes
            // 3 where the next length char sits, and the next p++ skips it to 4. The first block
            // of each part has no length char; its size comes from currentBlock's starting value.
            while (true) {
                p++
                result[i++] = decodeString(keySeed, toXorChars(data.substring(p, p + currentBlock)))
                p += currentBlock
                if (p < data.length) {
                    currentBlock = data[p].code
                    continue
                }
                // The first time data runs out, data, keySeed and the block length switch to the
                // second part; the second time, the table is returned.
                if (secondPart) {
                    return result
                }
                secondPart = true
                data = ""
                keySeed = 58
                currentBlock = 4
                p = -1
            }
        }
    }

    companion object {
        /**
         * Decoded once when the companion is initialized and kept separate from Decoder.strings,
         * so indices in checkRunningApplications refer to this 18-entry table.
         */
        private val strings: Array<String> = decodeStrings()

        /**
         * Returns the non-empty strings from the arguments
         */
        private fun listOfNonEmpty(vararg path: String): List<String> =
            path.filter { it.isNotEmpty() }

        /**
         * Per platform, reports a process running from dir through errorResult. On Windows, unless
         * skipMoving is set, dir is moved to a timestamped sibling and that path is returned;
         * otherwise dir comes back unchanged.
         */
        suspend fun checkRunningApplications(dir: File, skipMoving: Boolean): File {
            if (OS.isMac()) {
                // Several spellings of the same directory are passed so that a process path in any
                // of these forms can match; empty spellings are dropped and duplicates are kept.
                val isProcessDetected = Processes.scanForProcessesFromPath(
                    listOfNonEmpty(dir.absolutePath, dir.canonicalPath, dir.path)
                )
                if (isProcessDetected) {
                    Logger.info(strings[5])
                    errorResult(strings[10])
                }
            }

            if (OS.isLinux()) {
                val isProcessDetected = Processes.scanProcPidCwd(
                    listOfNonEmpty(dir.path, dir.canonicalPath, dir.absolutePath)
                )
                if (isProcessDetected) {
                    Logger.info(strings[17])
                    errorResult(strings[13])
                }
            }

            if (OS.isWindows()) {

                // Matching is by substring: any running process path that contains the canonical
                // directory path counts.
                if (Win32Integration.listPathsOfWindowsRunningProcesses().any {
                        it.contains(dir.canonicalPath)
                    }) {
                    Logger.info(strings[17])
                    errorResult(strings[1])
                }
                if (!skipMoving) {
                    var fileToDelete =
                        File(dir.canonicalPath + strings[7] + Instant.now().toEpochMilli())
                    var moveSuccess = false
                    // attemptNum runs from 1 to 3: at most three move attempts, with a one-second
                    // pause before the second and third, about two seconds of waiting in total.
                    for (attemptNum in 1 until 4) {
                        if (attemptNum != 1) {
                            delay(1_000) // wait 1 second before each retry.
                        }
                        try {
                            moveFile(dir, fileToDelete, false)
                            moveSuccess = true
                            Logger.info(strings[4] + dir + strings[11] + fileToDelete)
                            break
                        } catch (e: Throwable) {
                            Logger.info(strings[2] + dir + strings[8] + fileToDelete + strings[12] + attemptNum)
                            // ignore exception and make another attempt
                        }
                    }
                    // If every attempt threw, errorResult is called instead of returning a path
                    // that was never created.
                    if (!moveSuccess) {
                        errorResult(strings[1])
                    }
                    return fileToDelete
                }
            }
            return dir
        }

        /**
         * Convert String to CharArray with possible XOR of first char
         */
        private fun toXorChars(s: String): CharArray {
            val chars: CharArray = s.toCharArray()
            if (chars.size < 2) {
                // Same scheme as Decoder.toXorChars with a different constant; only a single-char
                // string changes.
                chars[0] = (chars[0].code xor 0x51).toChar()
            }
            return chars
        }

        /*
        Has side effect! Mutates content in place!
         */
        private fun decodeString(keySeed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val c = chars[i].code
                // The salt cycles every seven positions as in Decoder, but from a different table.
                val salt = when (i % 7) {
                    0 -> 0x6C
                    1 -> 0x76
                    2 -> 0x2F
                    3 -> 0x2C
                    4 -> 0x32
                    5 -> 0x66
                    else -> 0x51
                }
                chars[i] = (c xor (keySeed xor salt)).toChar()
            }
            return String(chars).intern()
        }

        // Each encoded string is preceded by a char holding its length; the data comes in two parts.
        private fun decodeStrings(): Array<String> {
            // Holds 18 entries; the two parts together must produce no more, or result[i++]
            // throws.
            val result = Array(18) { "" }
            var i = 0
            var data = ""
            var keySeed = 81
            var currentBlock = '/'.code
            var p = -1
            var secondPart = false

            while (true) {
                p++
                result[i++] = decodeString(keySeed, toXorChars(data.substring(p, p + currentBlock)))
                p += currentBlock
                if (p < data.length) {
                    currentBlock = data[p].code
                    continue
                }
                if (secondPart) {
                    return result
                }
                // The switch to the second part uses its own key seed and first block length, as
                // in Decoder.
                secondPart = true
                data = ""
                keySeed = 64
                currentBlock = 0x11
                p = -1
            }
        }
    }
}
