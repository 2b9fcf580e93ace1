/*
 * Removes an installed application: it reports a progress step, then picks an uninstall route
 * based on whether the item was detected and on the operating system. A companion finds the
 * uninstaller file and fills a string table once, when the class loads. Titles, log messages and
 * command arguments are all read from that table by index. For detected items it runs the Windows
 * uninstaller, or a Mac command with a script fallback, or deletes the folder on Linux. For other
 * items it deletes the uninstaller file, and on failure deletes its parent directory when that
 * directory is empty or cannot be listed.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.IOException
import org.tinylog.kotlin.Logger

class AppUninstaller(
    private val app: DetectedItem,
    private val dialogs: ProgressReporter
) {
    companion object {

        private val strings: Array<String>

        @Throws(Throwable::class)
        fun findUninstallerFile(installDir: File, detected: Boolean): File {
            val exists = DetectedItem.uninstallerFile(installDir, detected)
            if (exists.exists()) {
                return exists
            }
            // A null listing, such as when installDir is not a readable directory, counts as
            // having no children.
            val fileOrDir = installDir.listFiles() ?: emptyArray()
            val length = fileOrDir.size
            var i = 0
            if (length > 0) {
                while (i < length) {
                    val entry = fileOrDir[i]
                    i++
                    if (!entry.exists()) continue

                    val exists2 = entry.resolve(DetectedItem.uninstallerDirName())
                    if (!exists2.existsAndIsDir) continue

                    val uninstallerFile = DetectedItem.uninstallerFile(exists2, detected)
                    if (uninstallerFile.exists()) {
                        return uninstallerFile
                    }
                }
            }
            // The message is just the install path; removeInstalledApp appends it to the app title
            // when it reports the error.
            throw IOException(installDir.toString())
        }

        /**
         * Splits each source into chunks and decodes each one into the next slot of the 31-entry
         * table. After each chunk, the character that follows it gives the next chunk's length.
         * For example, the first chunk is substring(0, 7), and then the code of the char at index
         * 7 gives the next length. Because index++ runs at the top of the loop, the length char is
         * skipped. The second source starts again with its own key and its own first length.
         */
        init {
            val decoded = arrayOfNulls<String>(31)
            var count = 0
            var source = ""
            var sourceLength = source.length
            var chunkLength = 7
            var index = -1
            var key = 26
            var lastPart = false
            while (true) {
                index++
                decoded[count++] = decode(key, prepare(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < sourceLength) {
                    chunkLength = source[index].code
                    continue
                }
                if (lastPart) break
                // the second block of encoded strings uses its own key
                lastPart = true
                source = ""
                sourceLength = source.length
                chunkLength = 24
                index = -1
                key = 11
            }
            // The unchecked cast relies on the loop having written every slot.
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /**
         * Chunks of one character get an extra xor before decode runs.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x32).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with key xor a mask chosen by its position mod 7. Position 8,
         * for example, uses the same mask as position 1.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 50
                    1 -> 29
                    2 -> 99
                    3 -> 47
                    4 -> 63
                    5 -> 11
                    else -> 50
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    suspend fun removeInstalledApp() {
        val appName = app.baseItem.getName()
        // The item's type picks which pair of translated title and detail strings is shown.
        val reportStepTitle = if (app.baseItem.getType() == strings[6]) {
            ReportStep(i18n.tr(strings[30], appName), i18n.tr(strings[3]))
        } else {
            ReportStep(i18n.tr(strings[22], appName), i18n.tr(strings[17]))
        }
        dialogs.report(reportStepTitle)

        val installDir = app.getChannel().getInstallDir()
        if (!installDir.exists()) {
            Dialogs.showError(strings[9] + app.baseItem.getType() + strings[19])
        }

        // The lookup is done for every item, but its result is used only in the non-detected
        // branch.
        val uninstallerFile = try {
            findUninstallerFile(installDir, app.isDetected())
        } catch (t: Throwable) {
            Dialogs.showError(app.baseItem.getTitle() + t.message)
        }

        if (app.isDetected()) {
            if (Capabilities.isWindows() && app.getUninstallerFile() == null) {
                Logger.c(strings[21] + app.getId())
            }

            val uninstallerToRun: String? = app.getUninstallerFile()
            // On Windows, the recorded uninstaller runs with no arguments. Failures are logged
            // instead of thrown, and the method returns either way.
            if (Capabilities.isWindows() && uninstallerToRun != null) {
                val errorMessage = strings[25]
                try {
                    FileCopier.execute(
                        File(uninstallerToRun),
                        listOf()
                    )
                } catch (t: Throwable) {
                    Logger.error(t, message = errorMessage + t.message)
                }
                return
            }

            val appToUninstall = app.getInstallPath()
            // If the first command fails, a script fallback runs, but only when the path has no
            // backslash or quote characters. Those characters would end up inside the script text,
            // so such paths are only logged.
            if (Capabilities.isMac()) {
                try {
                    FileCopier.execute(
                        File(strings[0]),
                        listOf(strings[26], appToUninstall)
                    )
                } catch (t: Throwable) {
                    Logger.c(t, strings[18] + appToUninstall + strings[23] + t.message)

                    val containsEscapableCharacters = appToUninstall.contains('\\') ||
                            appToUninstall.contains('\'') ||
                            appToUninstall.contains('"')
                    if (containsEscapableCharacters) {
                        Logger.c(strings[27] + appToUninstall + strings[24])
                    } else {
                        // The path is placed between fixed table strings to form the script passed
                        // to the second command.
                        val safeAppPath = "${strings[4]}$appToUninstall"
                        val script = strings[10] + safeAppPath + strings[2]
                        try {
                            FileCopier.execute(
                                File(strings[16]), listOf(
                                    strings[8],
                                    script
                                )
                            )
                        } catch (t2: Throwable) {
                            Logger.error(
                                t2,
                                message = strings[13] + appToUninstall + strings[5] + t2.message
                            )
                        }
                    }
                }
                return
            }

            // On Linux, the detected install path is deleted directly. Any exception here
            // propagates to the caller.
            if (Capabilities.isLinux()) {
                val appFolder = File(appToUninstall)
                FileUtils.deletePath(appFolder)
                return
            }

            Dialogs.showError(app.baseItem.getTitle() + strings[11])
        } else {
            try {
                FileUtils.deletePath(uninstallerFile)
            } catch (_: Throwable) {
                // If deleting fails, the parent directory is removed only when its listing is
                // empty or null. A listing of ["x"] leaves it in place.
                val directoryToProbe = uninstallerFile.parentFile
                val list = directoryToProbe.list()
                if (list != null) {
                    if (list.isEmpty()) {
                        FileUtils.deletePath(directoryToProbe)
                    }
                } else {
                    FileUtils.deletePath(directoryToProbe)
                }
            }
        }
    }
}
