/*
 * Runs install, reinstall and removal for an app item: it builds a package from the single archive
 * in the item's install path and stores it as a per-item file under updateDir. Start, update and
 * cancel all lead to installFromDirectory, and cancel first deletes a stored location that differs
 * from the default path that buildPath builds from getDefaultName. Install creates a temp target
 * directory, runs external commands through ProcessRunner and writes ConfigData through
 * ConfigFiles. It then deletes any old stored file before running the last command on that
 * location. All log and command text comes from the strings table, which the companion object
 * builds once.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

internal class UpdateInstaller(private val updateDir: File, listener: AbstractFileBackedHandler.Listener) :
    AbstractFileBackedHandler(listener) {

    init {
        // Delete matching files from the update folder
        W7.i.a(strings[39] + updateDir)
        // Any Throwable from listing or deleting is only logged, so constructing an instance never
        // fails on leftover files; directories among the matches are skipped.
        try {
            // listFiles returns null when updateDir is missing or not a directory, and the elvis
            // turns that into an empty loop.
            val leftovers = updateDir.listFiles(ManifestFileFilter) ?: arrayOf<File>()
            for (file in leftovers) {
                if (file.isFile) {
                    remove(file)
                }
            }
        } catch (e: Throwable) {
            W7.i.c(e)
        }
    }

    override fun getDisplayName(): String {
        return strings[2]
    }

    override fun onStart(appItem: AppItem) {
        installFromDirectory(appItem)
    }

    override fun onUpdate(appItem: AppItem, newItem: AppItem) {
        installFromDirectory(appItem)
    }

    /**
     * Stopping leaves both the stored file and the install path untouched.
     */
    override fun onStop(appItem: AppItem) {
    }

    override fun onUninstall(appItem: AppItem) {
        removeExisting(appItem)
    }

    override fun onCancel(appItem: AppItem) {
        // Drop the stored copy when it is not at the default location, then install again
        val sourceLocationOrCacheName = readCachedOrCompute(appItem)
        val cacheName = buildPath(appItem, getDefaultName(appItem))
        W7.i.b(strings[21] + sourceLocationOrCacheName + strings[53] + cacheName)
        // The comparison is plain string equality of absolute paths, so a stored location equal to
        // the default path is kept here.
        if (sourceLocationOrCacheName != cacheName) {
            remove(File(sourceLocationOrCacheName))
        }
        installFromDirectory(appItem)
    }

    /**
     * Priority order: a non-empty normalized version tag wins, then the prefixed name alone on the
     * channel equal to strings[22], else the prefixed name plus a space and the revisions' short
     * name. For example, an empty tag, prefix "App" and short name "1.2" on another channel give
     * "App 1.2".
     */
    override fun getDefaultName(appItem: AppItem): String {
        val versionTag = FileUtils.normalizeName(getVersionTag(appItem))
        val version = appItem.source
        val defaultName = version.getPrefixedName()

        return when {
            versionTag.isNotEmpty() -> versionTag
            appItem.channelId == strings[22] -> defaultName
            else -> defaultName + ' ' + version.getRevisions().getShortName()
        }
    }

    /**
     * The name gets a fixed suffix and is resolved under updateDir, and the result is returned as
     * an absolute path.
     */
    override fun buildPath(appItem: AppItem, name: String): String {
        return FileUtils.resolveChild(
            updateDir,
            name + strings[54]
        ).getAbsolutePath()
    }

    private fun installFromDirectory(appItem: AppItem) {
        // When Settings2.isMac() is false, it only logs and returns, so nothing is created.
        if (!Settings2.isMac()) {
            W7.i.a(strings[43])
            return
        }

        val bundleIdentifier = appItem.source.getVersionInfo().getBundleIdentifier()
        // Only two bundle identifiers pass, and the second test reads the identifier from the
        // source again.
        if (bundleIdentifier != strings[27] && appItem.source.getVersionInfo()
                .getBundleIdentifier() != strings[40]
        ) {
            W7.i.a(strings[51])
            return
        }

        val installDirectory = appItem.getInstallPath()
        val archives = File(installDirectory).listFiles(ArchiveFileFilter) ?: arrayOf<File>()
        // Exactly one archive must match; with zero or several, the names are logged joined and
        // wrapError is called.
        if (archives.size != 1) {
            W7.i.a(strings[30] + archives.joinToString(
                strings[25]
            ) + strings[10] + installDirectory)
            wrapError(strings[24] + installDirectory)
        }

        val archive: File = archives.get(0)
        if (!updateDir.exists()) {
            if (!updateDir.mkdirs()) {
                wrapError(strings[3] + updateDir)
            }
        }

        // storeResult yields the location that is deleted before the last command and then passed
        // to it as an argument.
        val sourceLocationOrCacheName = storeResult(appItem)
        W7.i.a(strings[11] + archive)
        W7.i.a(strings[14] + sourceLocationOrCacheName)
        val tempDir = createTempDir()

        val targetDir = FileUtils.resolveChild(File(tempDir.getPath()), strings[41])
        val versionTag = FileUtils.normalizeName(getVersionTag(appItem))
        // The description falls back to the source summary when the normalized tag is empty, and
        // becomes the config name.
        val description = if (versionTag.isEmpty())
            appItem.source.getSummary()
        else
            versionTag

        val prefsRoot = AppPaths.getPrefsRoot()
        val appFile = FileUtils.resolveChild(FileUtils.resolveChild(prefsRoot, strings[45]), strings[46])

        // The prefs-root child must already be a directory before the first command runs with its
        // path.
        if (!appFile.isDirectory()) {
            wrapError(strings[4] + appFile.getAbsolutePath())
        }

        val deployProgress = strings[42] + description + strings[33]
        try {
            val aliasCommand = listOf(strings[28], appFile.getAbsolutePath(), targetDir.getAbsolutePath())
            ProcessRunner.execute(File(strings[6]), aliasCommand)
        } catch (e: Throwable) {
            wrapError(deployProgress + strings[0] + e.message, e)
        }

        val settingsCommand =
            listOf(strings[26], targetDir.toString() + strings[23])

        ProcessRunner.execute(File(strings[35]), settingsCommand)
        FileUtils.resolveChild(targetDir, strings[12]).mkdirs()
        val targetPaths = ConfigFiles.readPaths(archive)
        val appImage = FileUtils.resolveChild(
            targetDir,
            strings[49]
        )

        if (appImage.exists()) {
            appImage.delete()
        }

        val iconFile = File(targetPaths.iconFilePath)

        // A missing or uncopyable icon is only logged, and the install goes on without the image.
        if (!iconFile.isFile) {
            W7.i.d(strings[48] + targetPaths.iconFilePath)
        } else {
            try {
                iconFile.copyTo(appImage, true)
            } catch (e: Throwable) {
                W7.i.d(strings[31] + targetPaths.iconFilePath + strings[20] + appImage)
            }
        }

        // Every match of this pattern is stripped from the summary before the fixed prefix is
        // added.
        val validChars = Regex(strings[17])
        val config = ConfigData(
            name = description,
            description = strings[47] + validChars.replace(appItem.source.getSummary(), ""),
            appVersion = appItem.source.getVersion(),
            targetLocation = File(targetPaths.targetLocation).canonicalPath,
            iconFilePath = strings[55]
        )

        W7.i.b(strings[50] + config.targetLocation + strings[9] + config.iconFilePath)
        ConfigFiles.writeSettings(targetDir, config)

        // A failed delete is only logged here, while removeExisting passes the same failure to
        // wrapError.
        if (File(sourceLocationOrCacheName).exists()) {
            if (!remove(
                    File(
                        sourceLocationOrCacheName
                    )
                )) {
                W7.i.d(strings[32] + sourceLocationOrCacheName)
            }
        }

        val compressProgress = strings[18] + sourceLocationOrCacheName + strings[36] + archive
        try {
            val extractCommand = listOf(targetDir.canonicalPath, sourceLocationOrCacheName)
            ProcessRunner.execute(File(strings[5]), extractCommand)
        } catch (e: Throwable) {
            wrapError(compressProgress + strings[0] + e.message, e)
        }
    }

    private fun removeExisting(appItem: AppItem) {
        val sourceLocationOrCacheName = readCachedOrCompute(appItem)
        val packageFile = File(sourceLocationOrCacheName)
        W7.i.a(strings[37] + packageFile)

        if (packageFile.exists()) {
            if (!remove(packageFile)) {
                wrapError(strings[8] + packageFile + strings[38])
            }
        }
    }

    companion object {
        /**
         * The table is decoded once when the companion initializes and is shared by every
         * instance.
         */
        private val strings: Array<String> = decodeStrings()

        // Deletes the file or directory tree; false when something could not be removed
        fun remove(file: File): Boolean {
            return file.deleteRecursively()
        }

        // Each block holds length-prefixed entries masked with the block's key
        private fun decodeStrings(): Array<String> {
            // The 56 slots must match the total entry count of all blocks, since the code reads up
            // to strings[55].
            val table = arrayOfNulls<String>(56)
            var count = 0
            // Each triple holds the data, its key and the length of the first entry.
            val blocks = arrayOf(Triple("", 72, 2), Triple("", 26, 4))
            for ((data, key, firstLength) in blocks) {
                var entryLength = firstLength
                // Starting at -1 lets the increment land on 0 for the first entry and, later, step
                // past each length character. With a first length of 2, the entry spans 0 to 1,
                // its successor's length sits at 2 and that entry starts at 3.
                var position = -1
                while (true) {
                    position++
                    table[count++] = unmask(key, data.substring(position, position + entryLength).toCharArray())
                    position += entryLength
                    if (position >= data.length) {
                        break
                    }
                    entryLength = data[position].toInt()
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmask(key: Int, chars: CharArray): String {
            // Single-character entries get one extra xor before the common loop.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x4b).toChar()
            }
            for (index in chars.indices) {
                // The mask repeats every 7 characters, so index 8 uses the same mask as index 1,
                // and that mask is xored with the block key first.
                val mask = when (index % 7) {
                    0 -> 117
                    1 -> 13
                    2 -> 122
                    3 -> 9
                    4 -> 87
                    5 -> 120
                    else -> 75
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
