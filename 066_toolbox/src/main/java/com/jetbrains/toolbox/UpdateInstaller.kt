/*
 * Installs a downloaded application update on macOS: it builds the app bundle in a temporary
 * folder from files in the item's directory, then moves it into place under the download
 * directory. The handler callbacks for start, update and error all lead to installFromArchive,
 * which reads the dock-restart setting fresh from a settings snapshot each time. A file recorded
 * for each item (readEntry/writeEntry) tracks where the last bundle went, so cancel and error
 * handling can delete or replace it. All log and tool-argument text comes from a string table
 * decoded once when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.serialization.ArchiveType
import java.io.File
import org.tinylog.kotlin.Logger

internal class UpdateInstaller(
    private val downloadDir: File,
    channelSettings: ChannelSettings,
    private val settingsManager: SettingsManager,
) : AbstractEntryHandler(channelSettings) {
    /**
     * Runs after the companion has filled strings; clears plain files matching EntryPrefixFilter
     * that are left from earlier runs, and logs any failure instead of stopping construction.
     */
    init {
        Logger.debug(strings[0] + downloadDir)
        try {
            downloadDir.listFiles(EntryPrefixFilter)?.forEach { file ->
                if (file.isFile) removeFile(file)
            }
        } catch (e: Throwable) {
            Logger.error(e)
        }
    }

    override val title: String get() = strings[12]

    override suspend fun onStart(item: InstalledItem) = installFromArchive(item, this.settingsManager.snapshot().load().shouldRestartDock())

    override suspend fun onUpdate(item: InstalledItem, previous: InstalledItem) = installFromArchive(item, this.settingsManager.snapshot().load().shouldRestartDock())

    override suspend fun onRemove(item: InstalledItem) = Unit

    /**
     * Cancelling deletes whatever bundle path was last recorded for the item.
     */
    override suspend fun onCancel(item: InstalledItem) = deleteExisting(item)

    /**
     * Reinstalls only when needed: if the recorded path equals the default path and that file
     * still exists, nothing happens.
     */
    override suspend fun onError(item: InstalledItem) {
        val oldPath = readEntry(item)
        val newPath = buildPath(item, getDefaultName(item))
        if (oldPath != newPath) {
            Logger.info(strings[19] + oldPath + strings[33] + newPath)
            removeFile(File(oldPath))
        }
        if (!File(oldPath).exists() || oldPath != newPath) installFromArchive(item, this.settingsManager.snapshot().load().shouldRestartDock())
    }

    /**
     * Picks the bundle base name from the normalized item name when it is not empty; otherwise
     * uses the title, adding a space and the variant name unless the channel label matches
     * strings[55]. For example, with an empty name, title "T" and variant "V", the result is "T
     * V".
     */
    override fun getDefaultName(item: InstalledItem): String {
        val name = FileUtils.normalizeText(getItemName(item))
        val det = item.details
        val title = det.title
        return when {
            name.isNotEmpty() -> name
            item.channelLabel == strings[55] -> title
            else -> title + ' ' + det.variant.name
        }
    }

    /**
     * Every bundle path is the base name plus the fixed suffix strings[43], inside downloadDir.
     */
    override fun buildPath(item: InstalledItem, baseName: String): String = FileUtils.resolveFile(downloadDir, baseName + strings[43]).absolutePath

    /**
     * The steps run in a fixed order: check, record the entry, build in a temporary folder, write
     * metadata, replace the target, then update the dock.
     */
    private fun installFromArchive(item: InstalledItem, restartDock: Boolean) {
        if (!OsType.isMac()) {
            Logger.debug(strings[16])
            return
        }
        // Only Dmg and Zip archives are handled; any other archive type returns with only a debug
        // log.
        if (item.details.archive.type != ArchiveType.Dmg && item.details.archive.type != ArchiveType.Zip) {
            Logger.debug(strings[27])
            return
        }
        val dmgPath = item.key
        val dmgDir = File(dmgPath)
        // Exactly one entry in the item's directory may match DirectoryPrefixFilter, and rawText
        // is that entry. Zero or several matches are logged and sent to ErrorReporter.
        val dirCandidates = dmgDir.listFiles(DirectoryPrefixFilter) ?: emptyArray()
        val rawText = when (dirCandidates.size) {
            1 -> dirCandidates[0]
            else -> {
                Logger.debug(strings[42] + dirCandidates.joinToString(strings[28]) + strings[36] + dmgPath)
                ErrorReporter.throwWithCause(strings[49] + dmgPath)
            }
        }
        if (!this.downloadDir.exists() && !this.downloadDir.mkdirs()) ErrorReporter.throwWithCause(strings[46] + this.downloadDir)
        // writeEntry returns the target path (prepInfo). It is recorded before the build so that
        // cancel and error handling can find it.
        val prepInfo = writeEntry(item)
        Logger.debug(strings[54] + rawText)
        Logger.debug(strings[13] + prepInfo)

        val watchRootPath = createTempDir()
        val tempWorkDir = FileUtils.resolveFile(File(watchRootPath.path), strings[6])
        val appName = FileUtils.normalizeText(getItemName(item)).ifEmpty { item.details.name }

        val tools = AppContext.instance.parentDir
        val rawLine = FileUtils.resolveFile(tools, strings[51])
        val binDir = FileUtils.resolveFile(rawLine, strings[10])
        // The directory of helper binaries must exist beside the application's parent directory
        // before any tool is run.
        if (!binDir.isDirectory) {
            ErrorReporter.throwWithCause(strings[18] + binDir.absolutePath)
        }

        val failPrefix = strings[7] + appName + strings[9]
        // A failure of the first external tool is reported with the app name and the cause's
        // message, and keeps the original exception as the cause.
        try {
            PermissionManager.executeWithTimeout(
                File(strings[15]),
                listOf(strings[24], binDir.absolutePath, tempWorkDir.absolutePath),
            )
        } catch (e: Throwable) {
            ErrorReporter.throwWithCause(failPrefix + strings[34] + e.message, e)
        }
        PermissionManager.executeWithTimeout(File(strings[47]), listOf(strings[1], tempWorkDir.toString() + strings[48]))

        FileUtils.resolveFile(tempWorkDir, strings[3]).mkdirs()
        val launcher = BinaryLocator.parser
        // readPaths yields a pair: second is used as the icon source, and first becomes the
        // canonical path in the written info.
        val appMeta = launcher.readPaths(rawText)
        val iconDst = FileUtils.resolveFile(tempWorkDir, strings[53])
        if (iconDst.exists()) iconDst.delete()

        // A missing or uncopyable icon is only logged, so the install goes on without it.
        val iconSrc = File(appMeta.second)
        if (!iconSrc.isFile) {
            Logger.error(strings[20] + appMeta.second)
        } else {
            try {
                iconSrc.copyTo(iconDst, true)
            } catch (e: Throwable) {
                Logger.error(strings[32] + appMeta.second + strings[22] + iconDst)
            }
        }

        // Removes every match of the strings[2] pattern from the item name and puts the
        // strings[56] prefix in front of what remains.
        val runtimeVersion = strings[56] + Regex(strings[2]).replace(item.details.name, "")
        val appInfo = StringQuintuple(appName, runtimeVersion, item.details.version, File(appMeta.first).canonicalPath, strings[45])
        Logger.info(strings[21] + appInfo.fourth + strings[29] + appInfo.fifth)
        launcher.writeInfo(tempWorkDir, appInfo)
        // Clears any existing bundle at the target before the replace step. If that delete fails,
        // it is only logged.
        if (File(prepInfo).exists() && !removeFile(File(prepInfo))) {
            Logger.error(strings[37] + prepInfo)
        }

        val replaceFail = strings[30] + prepInfo + strings[57] + rawText
        try {
            // Runs with the built folder and the target path; a failure here is reported with both
            // paths.
            PermissionManager.executeWithTimeout(File(strings[5]), listOf(tempWorkDir.canonicalPath, prepInfo))
        } catch (e: Throwable) {
            ErrorReporter.throwWithCause(replaceFail + strings[34] + e.message, e)
        }

        // The dock is restarted only when the docked path was changed from the previous install
        // directory and the setting allows it. Restart failures are only logged.
        if (NativeInteropMacOs.updateDockedAppPathMac(item.previousInstall.directory.absolutePath, item.installDir.absolutePath) && restartDock) {
            Logger.info(strings[52] + item.previousInstall.directory)
            val dockExe = AppContext.instance.findExecutable(strings[35]) ?: File(strings[11])
            try {
                PermissionManager.executeWithTimeout(dockExe, listOf(strings[25]))
            } catch (e: Throwable) {
                Logger.error(strings[40] + e.message)
            }
        }
    }

    /**
     * Does nothing when the recorded path does not exist, and reports an error when deletion
     * fails.
     */
    private fun deleteExisting(item: InstalledItem) {
        val path = readEntry(item)
        val file = File(path)
        Logger.debug(strings[38] + file)
        if (file.exists() && !removeFile(file)) ErrorReporter.throwWithCause(strings[58] + file + strings[26])
    }

    companion object {
        /**
         * Filled once by the companion init below, which runs when the class loads, so it is ready
         * before the instance init reads it.
         */
        private lateinit var strings: Array<String>

        /**
         * deleteRecursively also removes directory contents, and it returns false if any part
         * could not be deleted.
         */
        fun removeFile(file: File): Boolean = file.deleteRecursively()

        /**
         * A one-character chunk gets its first char XORed with 0x51 before the shared transform.
         */
        private fun prepareChars(s: String): CharArray {
            val arr = s.toCharArray()
            if (arr.size < 2) {
                arr[0] = (arr[0].code xor 0x51).toChar()
            }
            return arr
        }

        /**
         * Each char is XORed with i combined with a key that repeats every 7 positions. For
         * example, index 8 uses 8 % 7 = 1, so the mask is i xor 0x60. The result is interned.
         */
        private fun xorChars(i: Int, arr: CharArray): String {
            for ((j, ch) in arr.withIndex()) {
                arr[j] = (ch.code xor (i xor
                        when (j % 7) {
                            0 -> 0x23
                            1 -> 0x60
                            2 -> 0x2B
                            3 -> 0x34
                            4 -> 0x73
                            5 -> 0x4E
                            else -> 0x51
                        })
                ).toChar()
            }
            return String(arr).intern()
        }

        // Decodes the string table from length-prefixed chunks
        init {
            // Fills 59 slots from two data segments. Each entry is a length char followed by that
            // many chars, and the first length of each segment is given directly (28, then 4).
            val decoded = Array(59) { "" }
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 28
            var offset = -1

            // Each pass of the outer loop decodes one entry of the first segment with key 40,
            // skipping over the length char first.
            outer@ while (true) {
                var key = 40
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var state = -1
                while (true) {
                    val value = xorChars(key, prepareChars(chunk))

                    // state 0 marks the second segment. In it, decoding goes on with key 95 until
                    // the data runs out, and then the table is published.
                    when (state) {
                        0 -> {
                            decoded[count++] = value
                            offset += chunkLength
                            if (offset < length) {
                                chunkLength = data[offset].code
                            } else {
                                strings = decoded
                                break@outer
                            }
                        }

                        else -> {
                            decoded[count++] = value
                            offset += chunkLength
                            if (offset < length) {
                                chunkLength = data[offset].code
                                continue@outer
                            }
                            // When the first segment is used up, the loop switches to the second
                            // one. The offset of -1 is raised to 0 before the next chunk is read.
                            data = ""
                            length = "".length
                            chunkLength = 4
                            offset = -1
                        }
                    }

                    key = 95
                    offset++
                    chunk = data.substring(offset, offset + chunkLength)
                    state = 0
                }
            }
        }
    }
}
