/*
 * Installs a per-item application bundle into installDir on macOS, driven by the item callbacks
 * inherited from CachedItemProcessor. Construction logs the directory and deletes leftover files
 * matched by PrefixEntryFilter through the shared fileRemover. Add and change both call
 * installFiles, delete removes the recorded path, and update reinstalls only when the recorded
 * path is missing or differs from the computed one. installFiles checks platform and package type,
 * stages a temporary tree with external processes and metadata, produces the destination path with
 * a final process, then may update a docked entry and run one more executable.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.model.PackageType
import java.io.File
import org.tinylog.b.VX

internal class AppInstaller(
    private val installDir: File,
    channelSettings: SettingsStore,
    private val context: SettingsStore2
) : CachedItemProcessor(channelSettings) {
    companion object {
        /**
         * Every log, error and path fragment below is read from this 59-entry table by index, so
         * indices must stay within 0..58.
         */
        private val messages: Array<String> = decodeStrings()

        /**
         * Shared by all instances; executeOnFile returns false on failure, which removeExisting
         * and installFiles check.
         */
        @JvmField
        val fileRemover = ShortcutLauncher(null)

        // Builds the string table from its encoded form at class load
        private fun decodeStrings(): Array<String> {
            // Each chunk's length is the char just before it. The loop runs two passes with
            // different keys and stops after the second pass's data is used up.
            val table = arrayOfNulls<String>(59)
            var index = 0
            var data = ""
            var length = "".length
            var chunkLength = '\t'.code
            var offset = -1
            var key = 28
            var lastPart = false
            while (true) {
                offset++
                table[index++] = decode(key, unmask(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = "".length
                chunkLength = '\u001c'.code
                offset = -1
                key = 22
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Only a one-char chunk gets the extra 0x5c XOR. Longer chunks pass through unchanged.
         */
        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5c).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask that repeats every 7 positions. With key 28,
         * positions 0 and 7 both use 28 xor 20 = 8. Results are interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 20
                    1 -> 52
                    2 -> 122
                    3 -> 10
                    4 -> 20
                    5 -> 104
                    else -> 92
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    init {
        VX.j.a(messages[57] + installDir)

        // Any error during cleanup is only logged, so construction always finishes.
        try {
            // Clean up leftover files in the install directory
            for (eggFile in installDir.listFiles(PrefixEntryFilter) ?: emptyArray()) {
                if (eggFile.isFile) {
                    fileRemover.executeOnFile(eggFile)
                }
            }
        } catch (e: Throwable) {
            VX.j.c(e)
        }
    }

    override val title: String
        get() = messages[44]

    override suspend fun onItemAdded(item: InstalledItem) {
        installFiles(item, context.settings.dockSettings.isRestartDockEnabled)
    }

    override suspend fun onItemChanged(item: InstalledItem, previous: InstalledItem) {
        installFiles(item, context.settings.dockSettings.isRestartDockEnabled)
    }

    /**
     * Removal leaves the installed bundle in place. Only onItemDeleted deletes it.
     */
    override suspend fun onItemRemoved(item: InstalledItem) {
    }

    override suspend fun onItemDeleted(item: InstalledItem) {
        removeExisting(item)
    }

    /**
     * If the recorded path P1 differs from the computed P2, P1 is deleted. Installation then
     * reruns when P1 is missing or differs from P2, so an unchanged, present bundle is left alone.
     */
    override suspend fun onItemUpdated(item: InstalledItem) {
        val existingPath = readItemText(item)
        val targetPath = resolveFilePath(item, getItemBaseName(item))
        if (existingPath != targetPath) {
            VX.j.b(messages[43] + existingPath + messages[20] + targetPath)
            fileRemover.executeOnFile(File(existingPath))
        }

        if (!File(existingPath).exists() || existingPath != targetPath) {
            installFiles(item, context.settings.dockSettings.isRestartDockEnabled)
        }
    }

    private fun removeExisting(item: InstalledItem) {
        val oldBundlePath = readItemText(item)
        val oldBundleFile = File(oldBundlePath)
        VX.j.a(messages[33] + oldBundleFile)
        if (oldBundleFile.exists() && !fileRemover.executeOnFile(oldBundleFile)) {
            ErrorReporter.report(messages[2] + oldBundleFile + messages[24])
        }
    }

    /**
     * Example: the description sanitizes to empty, the name is "Foo" and the channel is "Beta".
     * Unless channelId equals messages[51], the result is "Foo Beta".
     */
    override fun getItemBaseName(item: InstalledItem): String {
        val description = getItemDescription(item)
        val sanitizedName = FileUtils.sanitizeName(description)
        val manifest = item.settings
        val appName = manifest.name
        return if (sanitizedName.isNotEmpty())
            sanitizedName
        else if (item.channelId == messages[51])
            appName
        else
            appName + ' ' + manifest.channel.name
    }

    override fun resolveFilePath(item: InstalledItem, baseName: String): String {
        // The result is always absolute and always inside installDir, with messages[50] appended
        // to the base name.
        return FileUtils.resolveChild(installDir, baseName + messages[50]).absolutePath
    }

    private fun installFiles(item: InstalledItem, restartDock: Boolean) {
        // Read before the platform check; it decides at 205 whether the copy runs when the source
        // is not a file.
        val currentUser = Message.name
        if (!PlatformInfo2.isMac) {
            VX.j.a(messages[18])
            return
        }
        // Only Dmg and Zip packages are handled; any other type logs and returns.
        if (item.settings.packageInfo.packageType != PackageType.Dmg && item.settings.packageInfo.packageType != PackageType.Zip) {
            VX.j.a(messages[15])
            return
        }
        val bundleFolder = item.installPath
        val matchingBundles = File(bundleFolder).listFiles(PrefixDirectoryFilter) ?: emptyArray()
        // When the item path holds zero or several matching bundles, it logs the list and reports.
        // The first entry is then used.
        if (matchingBundles.size != 1) {
            VX.j.a(messages[21] + matchingBundles.joinToString(messages[35]) + messages[42] + bundleFolder)
            ErrorReporter.report(messages[38] + bundleFolder)
        }
        val bundleFile = matchingBundles[0]
        if (!installDir.exists() && !installDir.mkdirs()) {
            ErrorReporter.report(messages[34] + installDir)
        }
        // The value returned by writeItemText becomes the output path of the last process.
        val destinationPath = writeItemText(item)
        VX.j.a(messages[48] + bundleFile)
        VX.j.a(messages[8] + destinationPath)
        val mountDir = createTempDir()
        // All staging happens under this child of a fresh temporary directory.
        val mountRoot = FileUtils.resolveChild(File(mountDir.path), messages[28])
        val appDisplayName = FileUtils.sanitizeName(getItemDescription(item)).ifEmpty { item.settings.nameWithVersion }
        val appRoot = ToolboxPaths.instance.appRootDir
        val sourceScript = FileUtils.resolveChild(FileUtils.resolveChild(appRoot, messages[49]), messages[7])
        // A non-directory source is reported, and the process at 182 still receives it.
        if (!sourceScript.isDirectory) {
            ErrorReporter.report(messages[45] + sourceScript.absolutePath)
        }
        val mountErrorMessage = messages[4] + appDisplayName + messages[26]
        try {
            ProcessHelper.runProcessWithTimeout(
                File(messages[14]),
                listOf(messages[16], sourceScript.absolutePath, mountRoot.absolutePath)
            )
        } catch (e: Throwable) {
            ErrorReporter.report(mountErrorMessage + messages[27] + e.message, e)
        }
        // Not wrapped in try, so a failure here propagates to the item callback.
        ProcessHelper.runProcessWithTimeout(
            File(messages[54]),
            listOf(messages[25], mountRoot.toString() + messages[39])
        )
        FileUtils.resolveChild(mountRoot, messages[30]).mkdirs()

        // Its name and value fields feed the metadata path and the copied file.
        val eggInfo = Defaults.readPaths(bundleFile)
        val copyTarget = FileUtils.resolveChild(mountRoot, messages[17])
        if (copyTarget.exists()) {
            copyTarget.delete()
        }

        val file = File(eggInfo.value)
        if (!file.isFile) {
            VX.j.d(messages[52] + eggInfo.value)
        }
        // Copy failures are only logged, so installation continues without the file.
        if (file.isFile || currentUser == null) {
            try {
                file.copyTo(copyTarget, true)
            } catch (e: Throwable) {
                VX.j.d(messages[10] + eggInfo.value + messages[56] + copyTarget)
            }
        }

        // Every match of the regex messages[47] is removed before the prefix messages[55] is
        // added.
        val fullVersionString = messages[55] + item.settings.nameWithVersion.replace(Regex(messages[47]), "")
        // The fourth field is the canonical path of eggInfo.name, and the fifth is the constant
        // messages[0].
        val metadata = FiveStringRecord(
            appDisplayName,
            fullVersionString,
            item.settings.version,
            File(eggInfo.name).canonicalPath,
            messages[0]
        )
        VX.j.b(messages[22] + metadata.fourth + messages[3] + metadata.fifth)
        Defaults.writeMetadata(mountRoot, metadata)
        // The old destination is cleared first; if deletion fails, this is logged and the final
        // process still runs.
        if (File(destinationPath).exists()) {
            if (!fileRemover.executeOnFile(File(destinationPath))) {
                VX.j.d(messages[37] + destinationPath)
            }
        }
        run {
            val executionFailureMessage = messages[19] + destinationPath + messages[41] + bundleFile
            try {
                // Builds destinationPath from the staged tree, and failures are reported together
                // with the exception message.
                ProcessHelper.runProcessWithTimeout(
                    File(messages[12]),
                    listOf(mountRoot.canonicalPath, destinationPath)
                )
            } catch (e: Throwable) {
                ErrorReporter.report(executionFailureMessage + messages[27] + e.message, e)
            }
        }
        // The follow-up executable runs only when the native call returns true and restartDock is
        // set. If findExecutable yields null, it falls back to the fixed path messages[40]. Errors
        // are logged only.
        if (NativeInteropMacOs.updateDockedAppPathMac(item.channel.file.absolutePath, item.file.absolutePath)) {
            if (restartDock) {
                VX.j.b(messages[1] + item.channel.file)
                val killall = ToolboxPaths.instance.findExecutable(messages[32]) ?: File(messages[40])
                try {
                    ProcessHelper.runProcessWithTimeout(
                        killall,
                        listOf(messages[58])
                    )
                } catch (e: Throwable) {
                    VX.j.d(messages[13] + e.message)
                }
            }
        }
    }
}
