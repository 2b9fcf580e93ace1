/*
 * Builds and maintains a macOS app bundle in cacheDir for each installed item, driven by the
 * ChannelController hooks. Install, update and cleanup all go through installItem. It assembles
 * the bundle in a temp directory from a template under the app root, using external processes. It
 * then adds the item's launch binary and product info, deletes whatever sits at the recorded
 * target path and moves the new bundle there. Finally it updates the Dock entry and optionally
 * restarts the Dock. The constructor first sweeps stray files from cacheDir, and every literal
 * comes from the string table built at class load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.model.PackageType
import java.io.File
import org.tinylog.kotlin.Logger

class LocalAppChannel(
    private val cacheDir: File,
    channelSettings: ChannelSettings,
    private val settingsManager: SettingsManager
) : ChannelController(channelSettings) {

    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        /**
         * Deletes directories recursively; returns false if anything could not be removed.
         */
        fun deleteFile(file: File): Boolean = file.deleteRecursively()

        /**
         * The second segment starts writing at the index returned by the first, so together they
         * fill the 59 slots in order.
         */
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(59)
            val count = decodeSegment("", 0x1b, 120, result, 0)
            decodeSegment("", 0x07, 93, result, count)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Each entry is preceded by its length, except the first one of a segment
        private fun decodeSegment(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            // Reads one entry of the current length, then takes the next entry's length from the
            // code of the following char. Returns the next free slot once the data is used up.
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                out[count++] = decode(key, toChars(data.substring(index, index + length)))
                index += length
                if (index >= data.length) return count
                length = data[index].code
                index++
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Arrays shorter than two chars get an extra xor on their first char before the shared
            // decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with position modulo 7; for example, position 9 gives 9 % 7 = 2,
                // so that char is xored with key xor 29.
                val mask = when (i % 7) {
                    0 -> 73
                    1 -> 73
                    2 -> 29
                    3 -> 48
                    4 -> 14
                    5 -> 55
                    else -> 58
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded entries share one instance.
            return String(chars).intern()
        }
    }

    init {
        Logger.a(strings[47] + cacheDir)
        // Only plain files matching the filter are deleted; directories stay. Any error is logged
        // and swallowed, so construction never fails on this sweep.
        try {
            (cacheDir.listFiles(NamePrefixFilter) ?: arrayOf()).forEach { e ->
                if (e.isFile) {
                    deleteFile(e)
                }
            }
        } catch (e: Throwable) {
            Logger.c(e)
        }
    }

    override fun getLabel(): String {
        return strings[57]
    }

    override suspend fun handleItem(item: InstalledItem) {
        // The Dock restart flag is read from current settings on every call.
        installItem(item, settingsManager.getSettings().getDockSettings().getRestartDock())
    }

    override suspend fun handleItemUpdate(item: InstalledItem, previous: InstalledItem) {
        // An update does a full reinstall; the previous item is not consulted.
        installItem(item, settingsManager.getSettings().getDockSettings().getRestartDock())
    }

    /**
     * Nothing needs preparing before an install.
     */
    override suspend fun prepareItem(item: InstalledItem) {
    }

    override suspend fun cancelItem(item: InstalledItem) {
        removeStaleFile(item)
    }

    override suspend fun cleanupItem(item: InstalledItem) {
        // Compares the recorded path with the one the current name resolves to. If the stored name
        // changed, the old bundle is deleted and a fresh install runs at the new path.
        val previousInstallPath = readDescription(item)
        val installPath = resolvePath(item, getFallbackName(item))
        if (previousInstallPath != installPath) {
            Logger.info(strings[1] + previousInstallPath + strings[37] + installPath)
            deleteFile(File(previousInstallPath))
        }

        // Also reinstalls when the paths match but the bundle on disk has gone.
        if (!File(previousInstallPath).exists() || previousInstallPath != installPath)
            installItem(item, settingsManager.getSettings().getDockSettings().getRestartDock())
    }

    override fun getFallbackName(item: InstalledItem): String {
        // A non-empty sanitized stored description wins. Otherwise the feed name is used, with the
        // requirements' display name appended unless the channel path equals strings[10].
        val storedDescription = sanitizeFileName(findStoredDescription(item))
        val feedItem = item.getItem()
        val feedName = feedItem.getName()

        return if (storedDescription.isNotEmpty()) {
            storedDescription
        } else {
            if (item.getChannelPath() == strings[10]) feedName else feedName + ' ' + feedItem.getRequirements().getDisplayName()
        }
    }

    override fun resolvePath(item: InstalledItem, baseName: String): String {
        // The target is cacheDir/baseName plus a fixed suffix, returned as an absolute path.
        return resolveFile(cacheDir, baseName + strings[19]).absolutePath
    }

    private fun installItem(item: InstalledItem, restartDock: Boolean) {
        if (!OperatingSystem.isMacOs()) {
            Logger.a(strings[13])
            return
        }

        // Only Dmg and Zip packages are handled; anything else is logged and skipped.
        if (item.getItem().getPackaging().getType() !== PackageType.Dmg && item.getItem().getPackaging().getType() != PackageType.Zip) {
            Logger.a(strings[44])
            return
        }

        val installDir = item.getInstallPath()

        val bundles = (File(installDir).listFiles(DirectoryPrefixFilter) ?: arrayOf())

        // Anything other than exactly one matching entry in the install directory is reported
        // through failWith, together with the matches and the directory.
        if (bundles.size != 1) {
            var message = strings[54]
            message += bundles.joinToString(strings[6])
            message += strings[8]
            message += installDir
            Logger.a(message)
            failWith(strings[39] + installDir)
        }

        val sourceFile = bundles[0]

        if (!cacheDir.exists()) if (!cacheDir.mkdirs()) {
            failWith(strings[45] + cacheDir)
        }

        val previousInstallPath = cacheDescription(item)

        Logger.a(strings[42] + sourceFile)

        Logger.a(strings[56] + previousInstallPath)

        val tmp = createTempDir()
        val appInstallDir = resolveFile(File(tmp.path), strings[30])

        // Falls back to the name and version when the sanitized stored description is empty.
        val sanitizedInstallName = sanitizeFileName(findStoredDescription(item))
            .ifEmpty { item.getItem().getNameAndVersion() }

        val toolboxFileCopyLocation = resolveFile(
            resolveFile(ToolboxPaths2.instance.getAppRootDir(), strings[28]),
            strings[7]
        )

        if (!toolboxFileCopyLocation.isDirectory) {
            failWith(strings[48] + toolboxFileCopyLocation.absolutePath)
        }

        val copyFailMessage = strings[58] + sanitizedInstallName + strings[3]

        // A failure here is rethrown through failWith, with its message and original cause
        // attached.
        try {
            ProcessLauncher.runWithTimeout(
                File(strings[15]),
                listOf(
                    strings[38],
                    toolboxFileCopyLocation.absolutePath,
                    appInstallDir.absolutePath
                )
            )
        } catch (t: Throwable) {
            failWith(copyFailMessage + strings[21] + t.message, t)
        }

        // This call has no handler, so its exceptions propagate to the caller.
        ProcessLauncher.runWithTimeout(
            File(strings[34]),
            listOf(strings[36], appInstallDir.toString() + strings[29])
        )
        resolveFile(appInstallDir, strings[53]).mkdirs()

        val launchInfo = AppXmlHandler.loadLaunchInfo(sourceFile)

        val desktopEntryFile = resolveFile(appInstallDir, strings[20])
        // Any old file is removed first so the launch binary copy starts clean. A missing binary
        // or a failed copy is only logged, and the install continues.
        desktopEntryFile.delete()

        val f = File(launchInfo.binaryPath)
        if (!f.isFile) {
            Logger.c(strings[24] + launchInfo.binaryPath)
        } else {
            try {
                f.copyTo(desktopEntryFile, true)
            } catch (t: Throwable) {
                Logger.c(strings[26] + launchInfo.binaryPath + strings[31] + desktopEntryFile)
            }
        }

        // Text matched by the regex is removed from the name and version; the remainder becomes
        // the suffix of the channel field.
        val extraParams = Regex(strings[49]).replace(item.getItem().getNameAndVersion(), "")

        val productInfoFile = ProductInfo2(
            sanitizedInstallName,
            strings[4] + extraParams,
            item.getItem().getVersion(),
            File(launchInfo.appDirPath).canonicalPath, strings[18]
        )

        Logger.info(strings[14] + productInfoFile.buildNumber + strings[27] + productInfoFile.channel)

        AppXmlHandler.saveInfo(appInstallDir, productInfoFile)

        // The old bundle is deleted before the move. A failed delete is only logged, so the move
        // may still run onto an existing path.
        if (File(previousInstallPath).exists()) {
            if (!deleteFile(File(previousInstallPath))) {
                Logger.c(strings[43] + previousInstallPath)
            }
        }

        val moveFailMessage =
            strings[52] + previousInstallPath + strings[17] + sourceFile
        try {
            // Moves the canonical temp bundle onto the recorded target path.
            ProcessLauncher.runWithTimeout(
                File(strings[9]),
                listOf(appInstallDir.canonicalPath, previousInstallPath)
            )
        } catch (t: Throwable) {
            failWith(moveFailMessage + strings[21] + t.message, t)
        }

        // Stops here unless the Dock entry update reports success and a Dock restart is enabled.
        if (!NativeInteropMacOs.updateDockedAppPathMac(
                item.getChannel().getFile().absolutePath,
                item.getFile().absolutePath
            ) || !restartDock
        ) return

        Logger.info(strings[51] + item.getChannel().getFile())

        // Uses a fixed fallback path when the executable is not found; a failed restart is only
        // logged.
        val dock = ToolboxPaths2.instance.findExecutable(strings[12]) ?: File(strings[35])
        try {
            ProcessLauncher.runWithTimeout(dock, listOf(strings[22]))
        } catch (t: Throwable) {
            Logger.c(strings[16] + t.message)
        }
    }

    private fun removeStaleFile(item: InstalledItem) {
        val path = readDescription(item)
        val f = File(path)
        Logger.a(strings[0] + f)
        // A missing file is fine; failWith is called only when the file exists and deletion fails.
        if (f.exists() && !deleteFile(f)) {
            failWith(strings[40] + f + strings[32])
        }
    }

}
