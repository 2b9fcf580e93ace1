/*
 * Installs a tool by building an application bundle in a temporary directory from a bundled
 * template, then copying it to a path inside a cache directory, and removes or rebuilds those
 * copies on uninstall and refresh. Install, upgrade and refresh all end in installFromCache, while
 * uninstall goes through removeStale. The refresh path is compared against resolveCachePath, which
 * joins the cache directory with the name from getDisplayVersion plus a fixed suffix. Construction
 * first clears leftover temporary files from the cache directory, and every log and error message
 * is read from a string table built once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.Za.ZVk

/**
 * The cache directory is created on first install if it is absent, and notifications is only
 * handed to the parent cache.
 */
class CachedAppInstaller(
    /**
     * The base directory to keep the cached files in.
     */
    private val directory: File,
    notifications: AbstractStateStore
) : AbstractFileCache(notifications) {
    override val name: String
        get() = strings[40]

    override fun install(tool: InstalledTool) {
        installFromCache(tool)
    }

    /**
     * Rebuilds from tool exactly as install does, and newTool takes no part in the rebuild.
     */
    override fun upgrade(tool: InstalledTool, newTool: InstalledTool) {
        installFromCache(tool)
    }

    override fun validate(tool: InstalledTool) {
        // nothing to validate
    }

    override fun uninstall(tool: InstalledTool) {
        removeStale(tool)
    }

    /**
     * When the display name has changed since the last install, the installed path and the freshly
     * resolved cache path differ, so the old copy is deleted first. That deletion's result is
     * ignored and installation proceeds either way.
     */
    override fun refresh(tool: InstalledTool) {
        val oldPath = getInstalledPath(tool)
        val newPath = resolveCachePath(tool, getDisplayVersion(tool))

        // Need to delete the existing contents so it can be reinstalled
        ZVk.Zd("${strings[36]}${oldPath}${strings[31]}${newPath}")
        if (oldPath != newPath) {
            deleteFile(File(oldPath))
        }

        installFromCache(tool)
    }

    /**
     * Picks the folder name for the cached copy. A non-empty sanitized base name wins; otherwise
     * the title is used, with the version display name appended after a space unless the update
     * channel matches one particular value. For example, title T and version name 2.0 give "T
     * 2.0".
     */
    protected override fun getDisplayVersion(tool: InstalledTool): String {
        val baseName = FileUtils.sanitize(getBaseName(tool))
        val info = tool.info
        val displayTitle = info.title
        if (baseName.isNotEmpty()) {
            return baseName
        } else if (tool.updateChannel == strings[48]) {
            return displayTitle
        } else {
            return displayTitle + " " + info.versionInfo
                .displayName
        }
    }

    protected override fun resolveCachePath(tool: InstalledTool, version: String): String {
        // The result is absolute and depends only on the version string, so two tools with the
        // same display name map to the same location.
        return FileUtils.resolve(directory, version + strings[30]).getAbsolutePath()
    }

    /**
     * Runs only on macOS and for two accepted signature channels; in any other case it logs and
     * returns without touching the cache.
     */
    private fun installFromCache(tool: InstalledTool) {
        val isRelease = InstalledTool.isRelease
        if (!PlatformInfo.PlatformChecks.isMac) {
            ZVk.Za(strings[32])
            return
        }

        val requiredChannel = tool.info.signature.getChannel()
        if (requiredChannel != strings[3] && requiredChannel != strings[13]) {
            ZVk.Za(strings[10])
            return
        }

        val application = tool.path
        // listFiles returns null when the path is missing or not a directory, which counts here as
        // zero matches and so reaches the size check.
        val newApps = File(application).listFiles(DirectoryNameFilter) ?: arrayOf()
        if (newApps.size != 1) {
            ZVk.Za(strings[5] + newApps.joinToString(strings[15]) +
                strings[7] + application)
            fail(strings[53] + application)
        }

        // This access relies on fail not returning when the count was not exactly one.
        val newApp = newApps[0]

        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                fail(strings[24] + directory)
            }
        }
        val installPath = this.getStagingPath(tool)
        ZVk.Za(strings[34] + newApp)
        ZVk.Za(strings[22] + installPath)

        // The bundle is prepared away from the install path and only copied there in the last
        // step.
        val temporaryDir = createTempDir()
        val tempBundle = FileUtils.resolve(File(temporaryDir.path), strings[41])
        val tempName = FileUtils.sanitize(getBaseName(tool))
        val baseName = tempName.ifEmpty { tool.info.displayTitle }

        val version = tool.info.version
        // The template bundle comes from a fixed location under the application root and must be a
        // directory.
        val bundledToolDir = FileUtils.resolve(FileUtils.resolve(AppPaths.getRootDir(), strings[39]), strings[18])
        if (!bundledToolDir.isDirectory()) {
            fail(strings[51] + bundledToolDir.getAbsolutePath())
        }

        val errorMessage = "${strings[42]}$baseName${strings[26]}"
        // A failure of this first copy is rethrown through fail with the base name and the cause
        // message. The command that follows has no such wrapper, so its exceptions propagate
        // unchanged.
        try {
            ProcessFileManager.runWithTimeout(
                File(strings[25]),
                listOf(
                    strings[46],
                    bundledToolDir.absolutePath,
                    tempBundle.absolutePath
                )
            )
        } catch (ex: Throwable) {
            fail("$errorMessage${strings[1]}${ex.message}", ex)
        }

        ProcessFileManager.runWithTimeout(
            File(strings[49]),
            listOf(
                strings[38],
                "${tempBundle}${strings[4]}"
            )
        )

        val bundleSubDir = FileUtils.resolve(tempBundle, strings[43])
        bundleSubDir.mkdirs()

        // The icon and the target location come from the shortcut info found inside the tool's
        // single app directory.
        val shortcut = ApplicationFeedHolder.Companion.findShortcutInfo(newApp)

        // copy the icon over
        val outIcon = FileUtils.resolve(tempBundle, strings[17])
        if (outIcon.exists()) outIcon.delete()
        val inIcon = File(shortcut.iconFilePath)
        if (!inIcon.isFile()) ZVk.Zc(strings[28] + shortcut.iconFilePath)
        // Copy errors are only logged, so a missing icon does not stop the install.
        if (inIcon.isFile() || (isRelease)) {
            try {
                inIcon.copyTo(outIcon, true)
            } catch (e: Throwable) {
                ZVk.Zc(
                    strings[0] + shortcut.iconFilePath + strings[11] + outIcon
                )
            }
        }

        // Every match of a pattern is removed from the display title before a fixed prefix is
        // added. The target location is canonicalised so that links resolve to a real path.
        val finalInfo = BundleInfo(baseName,
            strings[33] + tool.info.displayTitle.replace(strings[44].toRegex(), ""), version, File(shortcut.targetLocation).canonicalPath, strings[6])

        ZVk.Zd(strings[35] + finalInfo.targetLocation + strings[21] + finalInfo.iconFilePath)
        ApplicationFeedHolder.Companion.register(tempBundle, finalInfo)

        // Any existing install is removed first; if that deletion fails, the copy still runs.
        if (File(installPath).exists()) {
            // cleanup any existing install, before we start to copy
            if (!deleteFile(File(installPath))) {
                ZVk.Zc(strings[2] + installPath)
            }
        }

        // place the prepared bundle at the install path
        val copyError = "${strings[55]}$installPath${strings[52]}$newApp"
        // The finished bundle is copied to installPath, and the temporary directory is not removed
        // here.
        try {
            ProcessFileManager.runWithTimeout(
                File(strings[19]),
                listOf(
                    tempBundle.canonicalPath,
                    installPath
                )
            )
        } catch (ex: Throwable) {
            fail("$copyError${strings[1]}${ex.message}", ex)
        }
    }

    /**
     * A missing install path is treated as already uninstalled; only a failed delete is reported
     * through fail.
     */
    private fun removeStale(tool: InstalledTool) {
        val installed = getInstalledPath(tool)
        val location = File(installed)
        ZVk.Za(strings[8] + location)
        if (!location.exists()) return

        if (!deleteFile(location)) {
            fail(strings[50] + location + strings[12])
        }
    }

    companion object {
        // messages are kept in an encoded table that is decoded when the class loads
        private val strings: Array<String> = decodeStrings()

        /**
         * deleteRecursively returns true for a path that does not exist, and false if any entry
         * could not be removed, which can leave a partial tree.
         */
        fun deleteFile(file: File): Boolean = file.deleteRecursively()

        /**
         * Fills a 56-entry table by walking two encoded blocks. Each entry is a run of chunk
         * characters, and the character after a run gives the length of the next run. The first
         * block uses key 6 and the second key 81; the loop ends once the second block is
         * exhausted.
         */
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(56)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = '\u001f'.code
            var index = -1
            var key = 6
            var secondPart = false
            while (true) {
                index++
                table[count++] = decodeChars(key, prepareChars(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = data[index].code
                    continue
                }
                if (secondPart) break
                // switch to the second encoded block
                secondPart = true
                data = ""
                length = data.length
                chunk = '\u001c'.code
                index = -1
                key = 81
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with seed XOR a mask chosen by its position modulo 7, so
         * positions 0, 7 and 14 share a mask. The resulting strings are interned.
         */
        private fun decodeChars(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 125
                    1 -> 5
                    2 -> 85
                    3 -> 77
                    4 -> 91
                    5 -> 116
                    else -> 38
                }
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Runs after the companion table is built. Only plain files matching TempFileFilter are
     * deleted, and any error while listing or deleting is logged rather than thrown.
     */
    init {
        ZVk.Za(strings[54] + directory)
        try {
            for (existing in directory.listFiles(TempFileFilter) ?: arrayOf()) {
                if (existing.isFile) {
                    deleteFile(existing)
                }
            }
        } catch (throwable: Throwable) {
            ZVk.Zb(throwable)
        }
    }
}
