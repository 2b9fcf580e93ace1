/*
 * Reacts to channel item events by building a launcher bundle for each app item on macOS and
 * registering it. onItemAdded and onItemChanged read the dock-restart setting and call
 * installFromArchive. onItemRetried reinstalls when the recorded entry path differs from the one
 * buildFileName gives, or when the recorded entry is missing. onItemFinished deletes the recorded
 * entry. installFromArchive needs exactly one matching directory under the item's extraction path;
 * it copies a helper bundle into a temp directory, adds the executable and app info, and runs an
 * external registration step. All message and path text comes from a companion string table built
 * once when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.model.PackageType
import org.tinylog.kotlin.Logger
import java.io.File

/**
 * Constructing an instance also deletes the plain files in downloadDir that SuffixEntryFilter
 * accepts, as done in the init block below.
 */
class AppUpdateInstaller(
    private val downloadDir: File,
    channelSettings: SettingsRepository,
    private val settingsManager: SettingsManager,
) : CachingChannel(channelSettings) {

    companion object {
        // String table, packed in two segments that are each decoded with their own key
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(59)
            // unpack returns the next free index, so the second segment continues right after the
            // first.
            val next = unpack("", 2, 104, table, 0)
            unpack("", 19, 70, table, next)
            // The cast relies on the two segments together filling all 59 slots.
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        /**
         * Directories are removed with their contents; false means some part could not be deleted.
         */
        fun deleteFile(file: File): Boolean = file.deleteRecursively()

        // Each entry is preceded by a length char, except the first whose length is given
        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var index = start
            var offset = 0
            var length = firstLength
            while (true) {
                into[index++] = decode(key, prepare(packed.substring(offset, offset + length)))
                offset += length
                if (offset >= packed.length) {
                    return index
                }
                length = packed[offset].code
                offset++
            }
        }

        /**
         * Only single-char values get this extra xor before decode; longer values pass through
         * unchanged.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask depends on the position mod 7, so position 7 reuses the mask of
                // position 0; each char is then xored with key xor mask.
                val mask = when (i % 7) {
                    0 -> 104
                    1 -> 68
                    2 -> 14
                    3 -> 103
                    4 -> 43
                    5 -> 27
                    else -> 84
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded entries share one String instance.
            return String(chars).intern()
        }
    }

    override fun getName(): String = strings[34]

    override suspend fun onItemAdded(item: AppItem) {
        // The setting is reloaded on every event, so a change applies from the next install on.
        val shouldRestartDock = settingsManager.getActiveSettings().loadSettings().shouldRestartDock()
        installFromArchive(item, shouldRestartDock)
    }

    override suspend fun onItemChanged(item: AppItem, previous: AppItem) {
        val shouldRestartDock = settingsManager.getActiveSettings().loadSettings().shouldRestartDock()
        installFromArchive(item, shouldRestartDock)
    }

    /**
     * Removal leaves the installed files in place.
     */
    override suspend fun onItemRemoved(item: AppItem) {
    }

    override suspend fun onItemFinished(item: AppItem) {
        // Deletes the entry that was recorded for the item, not a freshly built path.
        clearExistingTarget(item)
    }

    override suspend fun onItemRetried(item: AppItem) {
        val existingPath = readDesktopEntry(item)
        val candidatePath = buildFileName(item, getAppName(item))
        if (existingPath != candidatePath) {
            Logger.info(
                "${strings[14]}${existingPath}${strings[21]}${candidatePath}"
            )
            // The stale entry is deleted before the check below, which then reinstalls because the
            // paths differ.
            deleteFile(File(existingPath))
        }

        // An entry that exists and matches the expected path is left alone.
        if (!File(existingPath).exists() || existingPath != candidatePath) {
            val shouldRestartDock = settingsManager.getActiveSettings().loadSettings().shouldRestartDock()
            installFromArchive(item, shouldRestartDock)
        }
    }

    override fun getAppName(item: AppItem): String {
        val safeName = sanitizeIdentifier(getDisplayName(item))
        val feed = item.feedItem
        val fallbackBase = feed.name

        // A sanitized display name wins. Otherwise the item with the id in strings[58] gets the
        // bare feed name, and any other item gets the name plus build version, e.g. "Foo" and 1.2
        // give "Foo 1.2".
        return when {
            safeName.isNotEmpty() -> safeName
            item.id == strings[58] -> fallbackBase
            else -> "$fallbackBase ${feed.build.version}"
        }
    }

    init {
        Logger.debug("${strings[45]}${downloadDir}")
        // Errors are only logged, so construction never fails on this cleanup.
        try {
            // listFiles gives null for a missing or unreadable directory; that is treated as no
            // entries.
            val entries = downloadDir.listFiles(SuffixEntryFilter) ?: emptyArray()
            entries.forEach { file ->
                if (file.isFile) {
                    deleteFile(file)
                }
            }
        } catch (error: Throwable) {
            Logger.error(error)
        }
    }

    override fun buildFileName(item: AppItem, baseName: String): String {
        val execName = "$baseName${strings[41]}"
        // The result is downloadDir/baseName plus a fixed suffix from the table.
        val execFile = resolveChild(downloadDir, execName)
        return execFile.absolutePath
    }

    private fun installFromArchive(item: AppItem, shouldRestartDock: Boolean) {
        // A nonzero flag lets the executable copy be attempted even when the source path is not a
        // file.
        val mirrorMode = BuildFlags.getFlag()

        // On other platforms nothing is installed and no error is raised.
        if (!AppEnvironment.instance.isMac()) {
            Logger.debug(strings[18])
            return
        }

        val archiveType = item.feedItem.packageInfo.type
        val isArchive = archiveType == PackageType.Dmg || archiveType == PackageType.Zip
        if (!isArchive) {
            Logger.debug(strings[2])
            return
        }

        val extractRoot = item.directoryPath
        val sourcePackageRoot = File(extractRoot).listFiles(DirectoryPrefixFilter) ?: emptyArray()
        // Zero or several matching directories are reported through ErrorReporter.throwWrapped
        // before index 0 is read.
        if (sourcePackageRoot.size != 1) {
            Logger.debug(
                "${strings[50]}${
                    sourcePackageRoot.joinToString(strings[43])
                }${strings[40]}${extractRoot}"
            )
            ErrorReporter.throwWrapped("${strings[47]}${extractRoot}")
        }

        val sourceRoot = sourcePackageRoot[0]
        if (!downloadDir.exists() && !downloadDir.mkdirs()) {
            ErrorReporter.throwWrapped("${strings[22]}${downloadDir}")
        }

        // The entry path is recorded before the bundle is built; the same path is deleted and
        // registered further down.
        val desktopEntryPath = writeDesktopEntry(item)
        Logger.debug("${strings[57]}${sourceRoot}")
        Logger.debug("${strings[30]}${desktopEntryPath}")

        val tempWorkDir = createTempDir()
        // The bundle is assembled inside a fresh temp directory, not in downloadDir.
        val installedApp = resolveChild(File(tempWorkDir.path), strings[25])

        // Falls back to the feed location when sanitizing leaves nothing.
        val preferredName = sanitizeIdentifier(getDisplayName(item))
            .ifEmpty { item.feedItem.location }

        val toolboxAppsDir = ToolboxPaths.installDir
        val helpersDir = resolveChild(
            resolveChild(toolboxAppsDir, strings[16]),
            strings[55]
        )
        // The helper bundle that is copied next must exist under the install directory.
        if (!helpersDir.isDirectory) {
            ErrorReporter.throwWrapped("${strings[51]}${helpersDir.absolutePath}")
        }

        val copierFailureMsg = "${strings[9]}${preferredName}${strings[0]}"
        try {
            ProcessUtils.instance.executeWithTimeout(
                File(strings[37]),
                listOf(strings[52], helpersDir.absolutePath, installedApp.absolutePath)
            )
        } catch (err: Throwable) {
            ErrorReporter.throwWrapped("${copierFailureMsg}${strings[35]}${err.message}", err)
        }

        // This call is not wrapped, so its exceptions propagate unchanged.
        ProcessUtils.instance.executeWithTimeout(
            File(strings[8]),
            listOf(strings[39], "${installedApp}${strings[15]}")
        )

        resolveChild(installedApp, strings[46]).mkdirs()
        val bundleLayout = FileExtractor.xmlBundleEditor.locateLaunchPaths(sourceRoot)
        val destExecutable = resolveChild(installedApp, strings[26])
        // Any old executable is removed first; copyTo below also overwrites.
        if (destExecutable.exists()) {
            destExecutable.delete()
        }

        val executablePath = File(bundleLayout.executablePath)
        if (!executablePath.isFile) {
            Logger.warn("${strings[10]}${bundleLayout.executablePath}")
        }
        if (executablePath.isFile || mirrorMode != 0) {
            try {
                executablePath.copyTo(destExecutable, true)
            } catch (err: Throwable) {
                Logger.warn(
                    "${strings[42]}${bundleLayout.executablePath}${strings[33]}${destExecutable}"
                )
            }
        }

        // Every regex match is stripped from the location before it forms the identity.
        val normalizedLocation = item.feedItem.location.replace(Regex(strings[38]), "")
        val identity = "${strings[31]}$normalizedLocation"
        val info = AppInfo(
            formalName = preferredName,
            identity = identity,
            version = item.feedItem.version,
            categories = strings[54],
            applicationPath = File(bundleLayout.appDir).canonicalPath
        )
        Logger.info(
            "${strings[56]}${info.formalName}${strings[3]}${info.version}"
        )
        FileExtractor.xmlBundleEditor.writeAppInfo(installedApp, info)

        val oldDesktopEntry = File(desktopEntryPath)
        // A leftover entry that cannot be deleted only warns; registration still runs.
        if (oldDesktopEntry.exists() && !deleteFile(oldDesktopEntry)) {
            Logger.warn("${strings[13]}${desktopEntryPath}")
        }

        val registerFailureMsg = "${strings[11]}${desktopEntryPath}${strings[6]}${sourceRoot}"
        try {
            ProcessUtils.instance.executeWithTimeout(
                File(strings[24]),
                listOf(installedApp.canonicalPath, desktopEntryPath)
            )
        } catch (err: Throwable) {
            ErrorReporter.throwWrapped(
                "${registerFailureMsg}${strings[35]}${err.message}",
                err
            )
        }

        // The dock is restarted only if this update reports a change and the setting allows it.
        val swapped = NativeInteropMacOs.updateDockedAppPathMac(
            item.sourceEntry.file.absolutePath,
            item.targetFile.absolutePath
        )
        if (swapped && shouldRestartDock) {
            Logger.info("${strings[7]}${item.sourceEntry.file}")
            // Uses a fixed path when the executable is not found by lookup.
            val dockCmd = ToolboxPaths.findExecutable(strings[4])
                ?: File(strings[27])
            try {
                ProcessUtils.instance.executeWithTimeout(dockCmd, listOf(strings[53]))
            } catch (killErr: Throwable) {
                // A failed dock restart only warns, since the install itself has already finished.
                Logger.warn("${strings[17]}${killErr.message}")
            }
        }
    }

    private fun clearExistingTarget(item: AppItem) {
        val desktopEntryPath = readDesktopEntry(item)
        val desktopEntry = File(desktopEntryPath)
        Logger.debug("${strings[1]}${desktopEntry}")

        // A missing entry needs nothing; an entry that exists but cannot be deleted is reported as
        // an error.
        if (desktopEntry.exists() && !deleteFile(desktopEntry)) {
            ErrorReporter.throwWrapped("${strings[49]}${desktopEntry}${strings[28]}")
        }
    }
}
