/*
 * Keeps one generated app wrapper per detected DMG or Zip item in `dir` on macOS, driven by the
 * item-cache hooks of `AbstractItemCache`. On creation it deletes leftover files that match
 * `LeftoverFileFilter`. When an item is added or changed, `installFromArchive` builds the wrapper
 * in a temp directory: it copies a template from the install root, places the app's plist, writes
 * a descriptor, and runs a command that puts the result at the item's stored path. It then updates
 * the docked app path and can restart the Dock. Finished items have their output deleted. Failed
 * items are rebuilt when their stored path is stale or missing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.model.PackageType
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Handles channel-based layout for DMG and Zip installs on macOS.
 */
class ArchiveChannel(
    private val dir: File,
    channelSettings: ChannelSettingsStore,
    private val setMgr: SettingsManager
) : AbstractItemCache(channelSettings) {
    companion object {
        /**
         * Every log text, command path and argument in this class is read by index from this
         * table, which is filled once when the class loads.
         */
        private val strings: Array<String>

        init {
            // The table holds exactly 59 entries, and `index` advances by one per decoded chunk.
            val table = arrayOfNulls<String>(59)
            var index = 0
            var source = ""
            var length = "".length
            var chunkLength = '\b'.code
            var pos = -1
            // Chunks are length-prefixed: the first length is the initial `chunkLength`, and each
            // later length is the code of the char that follows the previous chunk.
            outer@ while (true) {
                var key = 100
                pos++
                var chunk = source.substring(pos, pos + chunkLength)
                var mode = -1
                while (true) {
                    // The first phase decodes with key 100, while mode is -1; the second phase
                    // decodes with key 115, once mode is 0.
                    val decoded = decode(key, toKeyChars(chunk))
                    if (mode == 0) {
                        table[index++] = decoded
                        pos += chunkLength
                        if (pos < length) {
                            chunkLength = source[pos].code
                        } else {
                            break@outer
                        }
                    } else {
                        table[index++] = decoded
                        pos += chunkLength
                        if (pos < length) {
                            chunkLength = source[pos].code
                            continue@outer
                        }
                        // When the first source is used up, the walk switches to a second source
                        // whose first chunk length is 2.
                        source = ""
                        length = "".length
                        chunkLength = 2
                        pos = -1
                    }
                    key = 115
                    pos++
                    chunk = source.substring(pos, pos + chunkLength)
                    mode = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            val filled = table as Array<String>
            strings = filled
        }

        /**
         * Returns true only when the file or directory and everything under it were deleted.
         */
        fun runWithFile(file: File): Boolean = file.deleteRecursively()

        /**
         * A one-char chunk has its char XORed with 0x31 before decoding; longer chunks pass
         * through unchanged.
         */
        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x31).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 48
                    1 -> 101
                    2 -> 102
                    3 -> 112
                    4 -> 52
                    5 -> 117
                    else -> 49
                }
                // Each char is XORed with the key combined with a mask that cycles through seven
                // values by position.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded texts share a single String instance.
            return String(chars).intern()
        }
    }

    init {
        Logger.a(strings[30] + dir)
        try {
            // A null result, such as when `dir` does not exist, is treated as an empty listing, so
            // nothing is deleted.
            val files = dir.listFiles(LeftoverFileFilter) ?: emptyArray()
            for (file in files) {
                // Only plain files are removed here; matching subdirectories are left in place.
                if (file.isFile) {
                    runWithFile(file)
                }
            }
        } catch (e: Throwable) {
            // Any failure during cleanup is logged and never stops construction.
            Logger.c(e)
        }
    }

    override val stepName: String
        get() = strings[10]

    override suspend fun onItemAdded(item: DetectedItem) {
        // The Dock setting is read from a fresh settings snapshot on every event rather than
        // cached.
        val restartDock = setMgr.snapshot().dockSettings().restartDock()
        installFromArchive(item, restartDock)
    }

    override suspend fun onItemChanged(item: DetectedItem, previous: DetectedItem) {
        val restartDock = setMgr.snapshot().dockSettings().restartDock()
        installFromArchive(item, restartDock)
    }

    override suspend fun onItemRemoved(item: DetectedItem) {
        // No-op.
    }

    /**
     * Deletes the wrapper at the path stored for the item.
     */
    override suspend fun onItemFinished(item: DetectedItem) {
        removeExisting(item)
    }

    override suspend fun onItemFailed(item: DetectedItem) {
        // Compares the stored path with the path built from the current display name. For example,
        // after a rename the paths differ, so the old wrapper is deleted and a new one is
        // installed.
        val outputPath = loadOrGenerate(item)
        val current = buildOutputPath(item, this.getDisplayName(item))
        if (outputPath != current) {
            Logger.info(strings[15] + outputPath + strings[35] + current)
            runWithFile(File(outputPath))
        }
        val outputFile = File(outputPath)
        // A reinstall also happens when the paths match but the wrapper file is gone.
        if (!outputFile.exists() || outputPath != current) {
            val restartDock = setMgr.snapshot().dockSettings().restartDock()
            installFromArchive(item, restartDock)
        }
    }

    /**
     * A sanitized, non-empty startup name wins. Otherwise the channel named by `strings[18]` gets
     * the bare display name, and every other channel gets the display name plus its app family
     * label.
     */
    override fun getDisplayName(item: DetectedItem): String {
        val startupName = FileUtils.sanitizeName(startupName(item))
        val basename = item.baseItem.displayName
        if (startupName.isNotEmpty()) {
            return startupName
        }
        return if (item.channelName() == strings[18]) {
            basename
        } else {
            "$basename ${item.baseItem.appFamily().label()}"
        }
    }

    override fun buildOutputPath(item: DetectedItem, baseName: String): String {
        // The output path is the child of `dir` named by `baseName` followed by a fixed suffix.
        val outputFile = FileUtils.resolveChild(dir, baseName + strings[33])
        return outputFile.absolutePath
    }

    private fun installFromArchive(item: DetectedItem, restartDock: Boolean) {
        // Only whether this flag is null matters, and only for the missing-plist case below.
        val forceLogs = DebugFlags.stringTable
        if (!Capabilities.isMac) {
            Logger.a(strings[41])
            return
        }
        if (item.baseItem.packageInfo().type() != PackageType.Dmg && item.baseItem.packageInfo().type() != PackageType.Zip) {
            Logger.a(strings[51])
            return
        }

        val sourcePath = item.installPath
        val sourceDir = File(sourcePath)
        // A null listing counts as zero matches.
        val sourceApps = sourceDir.listFiles(DirectoryNameFilter) ?: emptyArray()

        // Exactly one matching directory must exist in the install path; zero or several are
        // logged and reported with `Dialogs.fail`.
        if (sourceApps.size != 1) {
            Logger.a(strings[58] + sourceApps.joinToString(strings[57]) + strings[34] + sourcePath)
            Dialogs.fail(strings[39] + sourcePath)
        }

        val sourceApp = sourceApps[0]
        if (!dir.exists() && !dir.mkdirs()) {
            Dialogs.fail(strings[24] + dir)
        }

        val pathToFscd = saveDesktopFile(item)
        Logger.a(strings[2] + sourceApp)
        Logger.a(strings[11] + pathToFscd)
        // The wrapper is assembled inside a temp directory before being moved to `pathToFscd`.
        val temp = createTempDir()
        val tempDirFscd = FileUtils.resolveChild(File(temp.path), strings[40])

        // The sanitized startup name is used when non-empty; otherwise the product name is used.
        val displayName = FileUtils.sanitizeName(startupName(item)).ifEmpty { item.baseItem.productName() }
        val configDirSrc = AppPaths.installRoot
            .let { FileUtils.resolveChild(it, strings[3]) }
            .let { FileUtils.resolveChild(it, strings[56]) }
        if (!configDirSrc.isDirectory) {
            Dialogs.fail(strings[32] + configDirSrc.absolutePath)
        }

        val errmsg = strings[19] + displayName + strings[6]
        try {
            // This first command must succeed, because the later steps work on `tempDirFscd`
            // contents that it creates.
            FileCopier.execute(File(strings[13]), listOf(strings[21], configDirSrc.absolutePath, tempDirFscd.absolutePath))
        } catch (th: Throwable) {
            Dialogs.fail(errmsg + strings[53] + th.message, th)
        }

        FileCopier.execute(File(strings[38]), listOf(strings[47], "$tempDirFscd${strings[25]}"))

        // The inputs directory is created even when the template copy did not include it.
        val fscInputs = FileUtils.resolveChild(tempDirFscd, strings[44])
        fscInputs.mkdirs()

        val bundlePaths = AppLocator.resolvePaths(sourceApp)
        // Any template plist is deleted first, so the app's own plist replaces it.
        val fscPlist = FileUtils.resolveChild(tempDirFscd, strings[5])
        if (fscPlist.exists()) {
            fscPlist.delete()
        }

        val origPlist = File(bundlePaths.infoPlistPath)
        // A missing source plist is only skipped when no debug string table is present.
        var copyPlist = true
        if (!origPlist.isFile) {
            Logger.c(strings[48] + bundlePaths.infoPlistPath)
            copyPlist = forceLogs != null
        }
        if (copyPlist) {
            try {
                // A copy failure is only logged; the build goes on without the plist.
                origPlist.copyTo(fscPlist, true)
            } catch (th: Throwable) {
                Logger.c(strings[31] + bundlePaths.infoPlistPath + strings[22] + fscPlist)
            }
        }

        // The fourth value is the canonical app bundle path, and it is logged together with the
        // fifth.
        val q = QuintupleText(
            displayName,
            strings[55] + Regex(strings[4]).replace(item.baseItem.productName(), ""),
            item.baseItem.version(),
            File(bundlePaths.appPath).canonicalPath,
            strings[52],
        )
        Logger.info(strings[29] + q.fourth + strings[45] + q.fifth)
        AppLocator.updateDescriptor(tempDirFscd, q)

        // An existing wrapper at the target path is deleted first; if deletion fails, the failure
        // is logged and the build still continues.
        if (File(pathToFscd).exists()) {
            val deleted = runWithFile(File(pathToFscd))
            if (!deleted) {
                Logger.c(strings[54] + pathToFscd)
            }
        }

        val fscOutputCmd = strings[37] + pathToFscd + strings[8] + sourceApp
        try {
            // The assembled temp directory is passed as the source and `pathToFscd` as the
            // destination.
            FileCopier.execute(File(strings[26]), listOf(tempDirFscd.canonicalPath, pathToFscd))
        } catch (th: Throwable) {
            Dialogs.fail(fscOutputCmd + strings[53] + th.message, th)
        }

        // The Dock is restarted only when this call returns true and the user setting allows it.
        val removeDockIcons = NativeInteropMacOs.updateDockedAppPathMac(
            item.channel().bundlePath().absolutePath,
            item.bundleFile().absolutePath
        )

        if (removeDockIcons && restartDock) {
            Logger.info(strings[9] + item.channel().bundlePath())
            // The command is looked up by name, with a fixed file path used when it is not found.
            val cmd = AppPaths.findExecutable(strings[16]) ?: File(strings[17])
            try {
                FileCopier.execute(cmd, listOf(strings[49]))
            } catch (th: Throwable) {
                // A failed Dock restart is logged and does not fail the install.
                Logger.c(strings[14] + th.message)
            }
        }
    }

    private fun removeExisting(item: DetectedItem) {
        val outputPath = loadOrGenerate(item)
        val removeFile = File(outputPath)
        Logger.a(strings[7] + removeFile)
        // A missing file is not an error; only a failed delete of an existing file is reported
        // with `Dialogs.fail`.
        if (removeFile.exists()) {
            val deleted = runWithFile(removeFile)
            if (!deleted) {
                Dialogs.fail(strings[20] + removeFile + strings[43])
            }
        }
    }
}
