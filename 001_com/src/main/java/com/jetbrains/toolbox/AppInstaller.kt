/*
 * Installs a macOS tool item from its downloaded archive into an app bundle under cacheDir, and
 * reacts to the add, update, restore and remove callbacks inherited from ToolItemHandler. An
 * install runs external commands to build a bundle in a temporary work directory, copies the
 * item's executable into it and saves a manifest through Registry. It then moves the bundle onto
 * the item's recorded path, and may restart the Dock. writeItemFile records that path during
 * install, and readItemFile reads it back, so restore and removal act on the same file the install
 * produced. Every message, file name and command comes from strings30, which is filled once when
 * the companion loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.serialization.ArchiveType
import java.io.File
import org.tinylog.kotlin.Logger

class AppInstaller(
    private val cacheDir: File,
    channelSettings: ChannelSettings,
    private val settingsManager: SettingsManager
) : ToolItemHandler(channelSettings) {
    companion object {
        /**
         * Strings are looked up only by index, so changing the order of the decoded entries
         * changes every message, path and command used below.
         */
        private val strings30: Array<String>

        /**
         * One deleter is shared by all instances and used for startup cleanup, restore, install
         * and removal.
         */
        val fileDeleter = FileDeleter()

        // Decodes the string table in two parts, each with its own key.
        init {
            val strings = arrayOfNulls<String>(59)
            var stringIndex = 0
            var encodedStrings = ""
            var length = encodedStrings.length
            var chunkSize = '\u0007'
            var position = -1
            var key = 60
            var lastPart = false
            // The length of every chunk after the first is stored as a char just before that
            // chunk, while the first chunk's length is preset in chunkSize. When a part runs out,
            // the loop switches to the second part with a new key and length, and lastPart ends
            // the loop after that part.
            while (true) {
                // Starting position at -1 and incrementing first lets the same step skip the
                // length char before each later chunk.
                position++
                val chunk = encodedStrings.substring(position, position + chunkSize.code)
                strings[stringIndex++] = decodeString(key, decodeChars(chunk))
                position += chunkSize.code
                if (position < length) {
                    chunkSize = encodedStrings[position]
                    continue
                }
                if (lastPart) {
                    break
                }
                encodedStrings = ""
                length = encodedStrings.length
                chunkSize = '\u000f'
                position = -1
                key = 89
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings30 = strings as Array<String>
        }

        /**
         * Only a one-char chunk gets an extra XOR with '*'; longer chunks are passed through
         * unchanged.
         */
        private fun decodeChars(encoded: String): CharArray {
            val chunks = encoded.toCharArray()
            if (chunks.size < 2) {
                chunks[0] = (chunks[0].code xor '*'.code).toChar()
            }
            return chunks
        }

        /**
         * Each char is XORed with key combined with a mask picked by its index modulo 7, so the
         * masks repeat every seven chars; for example, index 9 uses the mask for 2. The result is
         * interned.
         */
        private fun decodeString(key: Int, chunks: CharArray): String {
            for (i in chunks.indices) {
                val mask = when (i % 7) {
                    0 -> 47
                    1 -> 118
                    2 -> 32
                    3 -> 80
                    4 -> 59
                    5 -> 116
                    else -> 42
                }
                chunks[i] = (chunks[i].code xor (key xor mask)).toChar()
            }
            return String(chunks).intern()
        }
    }

    override val name: String get() = strings30[48]

    /**
     * listFiles returns null when cacheDir is missing or unreadable, which is treated as empty.
     * Only entries that pass DirectoryFilter2 and are regular files are deleted, and any failure
     * is logged without stopping construction.
     */
    init {
        Logger.a(strings30[46] + cacheDir)
        try {
            val files = cacheDir.listFiles(DirectoryFilter2.instance) ?: arrayOf()
            for (file in files) {
                if (file.isFile) {
                    fileDeleter.delete(file)
                }
            }
        } catch (t: Throwable) {
            Logger.c(t)
        }
    }

    /**
     * Adding and updating both run a full install, reading the Dock restart setting from the
     * snapshot at call time.
     */
    override suspend fun onItemAdded(item: InstalledTool) {
        installFromArchive(item, restartDock = settingsManager.getSnapshot().settings.isRestartDock)
    }

    override suspend fun onItemUpdated(item: InstalledTool, previous: InstalledTool) {
        installFromArchive(item, restartDock = settingsManager.getSnapshot().settings.isRestartDock)
    }

    /**
     * Preparation needs no work here.
     */
    override suspend fun onItemPrepared(item: InstalledTool) {
    }

    override suspend fun onItemRemoved(item: InstalledTool) {
        removeExisting(item)
    }

    /**
     * If the item's title now yields a different path than the recorded one, the old file is
     * deleted and the item reinstalled. The item is also reinstalled when the recorded file is
     * missing, and nothing happens when the paths match and the file exists.
     */
    override suspend fun onItemRestored(item: InstalledTool) {
        val currentFilePath = readItemFile(item)
        val newFilePath = buildFilePath(item, getItemTitle(item))

        if (currentFilePath != newFilePath) {
            Logger.info(strings30[15] + currentFilePath + strings30[9] + newFilePath)
            fileDeleter.delete(File(currentFilePath))
        }

        if (!File(currentFilePath).exists() || currentFilePath != newFilePath) {
            installFromArchive(item, restartDock = settingsManager.getSnapshot().settings.isRestartDock)
        }
    }

    /**
     * A non-empty sanitized description wins. For the channel named by strings30[38], the display
     * name is used alone; otherwise the display name, a space and the platform version are used.
     */
    override fun getItemTitle(item: InstalledTool): String {
        val toolName = FileUtils2.sanitizeName(getItemDescription(item))
        val displayName = item.settings.displayName

        return when {
            toolName.isNotEmpty() -> {
                toolName
            }

            item.channelName == strings30[38] -> {
                displayName
            }

            else -> {
                "$displayName ${item.settings.platformVersionInfo.version}"
            }
        }
    }

    override fun buildFilePath(item: InstalledTool, baseName: String): String {
        return FileUtils2.resolveFile(cacheDir, "$baseName" + strings30[30]).absolutePath
    }

    /**
     * Returns without installing when not on macOS or when the archive type is neither Zip nor
     * Dmg. Exactly one file matching ArchiveFilter must sit in installPath.
     */
    private fun installFromArchive(item: InstalledTool, restartDock: Boolean) {
        val filesToDelete = Guard.getStringCache()

        if (!Settings.instance.isMacOs) {
            Logger.a(strings30[10])
            return
        }
        if (item.settings.artifact.archiveType !in listOf(ArchiveType.Zip, ArchiveType.Dmg)) {
            Logger.a(strings30[1])
            return
        }

        val installPath = item.installPath
        val allFiles = File(installPath).listFiles(ArchiveFilter.instance) ?: emptyArray()
        if (allFiles.size != 1) {
            Logger.a(strings30[40] + allFiles.joinToString(strings30[11]) + strings30[54] + installPath)
            ErrorThrower.throwWithCause(strings30[21] + installPath)
        }
        val installedFile = allFiles[0]

        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                ErrorThrower.throwWithCause(strings30[17] + cacheDir)
            }
        }
        // The target path is recorded before the bundle is built, and this is the path that
        // restore and removal later read back.
        val currentFileName = writeItemFile(item)
        Logger.a(strings30[36] + installedFile)
        Logger.a(strings30[19] + currentFileName)

        val tmpWorkDirFile = File(createTempDir().path)
        val tmpWorkFileDir = FileUtils2.resolveFile(tmpWorkDirFile, strings30[18])
        val itemName = FileUtils2.sanitizeName(getItemDescription(item))
        val artifactName = if (itemName.isEmpty()) item.settings.nameWithVersion else itemName
        val myRootDir = InstallPaths.getRootDir()
        // The bundle source lies under the install root and must be a directory before any
        // external command runs.
        val bundle7z = FileUtils2.resolveFile(FileUtils2.resolveFile(myRootDir, strings30[2]), strings30[33])

        if (!bundle7z.isDirectory) {
            ErrorThrower.throwWithCause(strings30[58] + bundle7z.absolutePath)
        }

        val extractMessage = strings30[49] + artifactName + strings30[56]
        try {
            ProcessRunner.runWithTimeout(
                File(strings30[41]),
                listOf(strings30[53], bundle7z.absolutePath, tmpWorkFileDir.absolutePath)
            )
        } catch (t: Throwable) {
            ErrorThrower.throwWithCause(extractMessage + strings30[3] + t.message, t)
        }

        ProcessRunner.runWithTimeout(
            File(strings30[0]),
            listOf(strings30[32], "$tmpWorkFileDir" + strings30[31])
        )

        val destDir = FileUtils2.resolveFile(tmpWorkFileDir, strings30[12])
        destDir.mkdirs()

        val paths = Registry.resolveAppPaths(installedFile)

        val exePath = FileUtils2.resolveFile(tmpWorkFileDir, strings30[13])
        if (exePath.exists()) {
            exePath.delete()
        }
        // If the executable is missing, the copy is skipped only when Guard.getStringCache()
        // returned null. Otherwise copyTo is still tried and its failure is only logged.
        val installedExeFile = File(paths.value)
        run copy@{
            if (!installedExeFile.isFile) {
                Logger.c(strings30[20] + paths.value)
                if (filesToDelete == null) {
                    return@copy
                }
            }
            try {
                installedExeFile.copyTo(exePath, true)
            } catch (t: Throwable) {
                Logger.c(strings30[4] + paths.value + strings30[6] + exePath)
            }
        }

        // The version name has every match of the table's pattern removed and a prefix added.
        val parsedName = strings30[50] + Regex(strings30[44]).replace(item.settings.nameWithVersion, "")
        val container = Bundle(
            artifactName,
            parsedName,
            item.settings.version,
            File(paths.name).canonicalPath,
            strings30[25]
        )
        Logger.info(strings30[37] + container.fourth + strings30[22] + container.fifth)
        Registry.saveManifest(tmpWorkFileDir, container)

        // Deletion of the old target is required to be attempted before the move, but a failure is
        // only logged, so the move can still run onto an existing path.
        val currentFile = File(currentFileName)
        if (currentFile.exists() && !fileDeleter.delete(currentFile)) {
            Logger.c(strings30[23] + currentFileName)
        }

        val renameMessage = strings30[47] + currentFileName + strings30[55] + installedFile

        // Moves the prepared work directory onto the recorded path; a failure is reported with the
        // command's message and cause.
        try {
            ProcessRunner.runWithTimeout(
                File(strings30[27]),
                listOf(tmpWorkFileDir.canonicalPath, currentFileName)
            )
        } catch (t: Throwable) {
            ErrorThrower.throwWithCause(renameMessage + strings30[3] + t.message, t)
        }

        // The Dock is restarted only when the native call reports that the docked path changed and
        // the setting allows it. findExecutable is tried first, with a fixed path as fallback, and
        // a failed restart is only logged.
        if (NativeInteropMacOs.updateDockedAppPathMac(item.channel.file.absolutePath, item.file.absolutePath)) {
            if (restartDock) {
                Logger.info(strings30[5] + item.channel.file)
                val dockExec = InstallPaths.findExecutable(strings30[28]) ?: File(strings30[29])
                try {
                    ProcessRunner.runWithTimeout(
                        dockExec,
                        listOf(strings30[14])
                    )
                } catch (t: Throwable) {
                    Logger.c(strings30[35] + t.message)
                }
            }
        }
    }

    /**
     * A missing file counts as already removed, but a file that cannot be deleted raises an error.
     */
    private fun removeExisting(item: InstalledTool) {
        val currentFileName = readItemFile(item)

        val currentFile = File(currentFileName)

        Logger.a(strings30[24] + currentFile)
        if (currentFile.exists()) {
            if (!fileDeleter.delete(currentFile)) {
                ErrorThrower.throwWithCause(strings30[8] + currentFile + strings30[45])
            }
        }
    }
}
