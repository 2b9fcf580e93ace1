/*
 * Manages shortcut entries for an installed app, on top of the state saving in FileBasedInstaller.
 * Before changes (prepare, migrate, cancel), it persists the current state, creates a shortcut for
 * it, and scans two fixed folders for shortcuts whose target lies inside the app's location,
 * rewriting each one through writeRecord. On finish and cancel, it deletes the shortcut for the
 * loaded state. reset deletes shortcuts in the bin folder, or in its cacheDir child, whose target
 * no longer exists. Shortcuts are created only on Windows.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W8

class StaleFileCleaner(private val cacheDir: String, storage: Storage) : FileBasedInstaller(storage) {


    override fun getName(): String {
        return STRINGS[10]
    }


    override fun onPrepare(item: InstalledApp) {
        removeStaleFiles(item)
    }


    override fun onMigrate(old: InstalledApp, new: InstalledApp) {
        removeStaleFiles(old)
    }

    override fun onRemove(item: InstalledApp) {
    }


    override fun onFinish(item: InstalledApp) {
        // This matches the early return in removeStaleFiles, which creates no entry when there are
        // no config entries.
        if (item.manifest.config.entries.isEmpty()) return
        logEntry(item, loadState(item))
    }


    override fun onCancel(item: InstalledApp) {
        val state = loadState(item)
        // The entry is deleted only when the loaded state differs from the default path.
        // removeStaleFiles then records the current state again.
        val defaultState = buildPath(item, getDefaultState(item))

        if (defaultState != state) {
            logEntry(item, state)
        }

        removeStaleFiles(item)
    }

    /**
     * Uses the normalized installed version when present; otherwise the base name,
     * followed by the version unless the product name matches a fixed value.
     * Prefixed with the cache directory when one is set.
     */
    override fun buildPath(item: InstalledApp, base: String): String {
        // Example: the label is empty, the product name differs, base is App and the version is
        // 2.1, giving App 2.1. With cacheDir Tools this becomes Tools\App 2.1. A backslash is used
        // whatever the platform.
        val label = findInstalledVersion(item).normalizeKey()
        val versionSuffix = if (label.isEmpty()) {
            if (item.productName == STRINGS[7]) {
                base
            } else {
                val versionTag = item.manifest.versionInfo.name
                base + " " + versionTag
            }
        } else {
            label
        }
        return if (cacheDir.isEmpty()) versionSuffix else "$cacheDir\\$versionSuffix"
    }

    override fun reset() {
        val env = InstalledApp.getStrings()
        val cacheFolder = if (cacheDir.isNotEmpty()) {
            FileUtils.resolveChild(ToolboxPaths.getBinDir(), cacheDir)
        } else {
            ToolboxPaths.getBinDir()
        }

        W8.i.b("${STRINGS[4]}$cacheFolder")

        // listFiles returns null when the folder is missing or cannot be read, so the loop then
        // runs zero times.
        val staleLinks = cacheFolder.listFiles() ?: emptyArray()
        for (link in staleLinks) {
            val meta = WindowsShell.readShortcut(link)
            // Only shortcuts that can be read and whose target file is missing are deleted.
            if (meta != null && !File(meta.target).exists()) {
                W8.i.a(STRINGS[13] + link)
                link.delete()
            }
            if (env != null) break
        }
    }

    private fun writeRecord(item: InstalledApp, key: String) {
        // On other platforms no shortcut is created, although logEntry still tries to delete one.
        if (!PlatformInfo.isWindows()) return

        val tag = LOG_TAG_HOLDER.resolvePath(item)
        val version = findInstalledVersion(item)

        if (tag != null) {
            val entryPath = if (key.endsWith(STRINGS[5])) key else key + STRINGS[12]
            // When the installed version is empty, the manifest heading is used as the shortcut's
            // text.
            WindowsShell.createShortcut(
                entryPath,
                version.ifEmpty { item.manifest.heading },
                tag
            )
        }
    }

    private fun logEntry(item: InstalledApp, key: String) {
        // The suffix is appended only when missing, so a key that already carries it is not
        // doubled.
        val entryPath = if (key.endsWith(STRINGS[12])) key else key + STRINGS[12]
        WindowsShell.deleteShortcut(entryPath)
    }

    /**
     * Only remove the files if there are config entries to remove and therefore implicitly have files to remove.
     */
    private fun removeStaleFiles(item: InstalledApp) {
        val strs = InstalledApp.getStrings()
        // Only remove the files if there are config entries
        // to remove and therefore implicitly have files to remove.
        if (item.manifest.config.entries.isEmpty()) {
            return
        }

        // store the current state and create its entry
        val logKey = persistState(item)
        writeRecord(item, logKey)

        val targetPrefix = item.location.path
        W8.i.a(STRINGS[0] + targetPrefix)

        val searchDirs = listOf(
            ToolboxPaths.getStateDir(),
            FileUtils.resolveChild(ToolboxPaths.getLocalDataDir(), STRINGS[11])
        )

        for (dir in searchDirs) {
            if (dir.exists()) {
                val shortcuts = dir.listFiles(FileNameMatchFilter) ?: emptyArray()
                for (lnk in shortcuts) {
                    val meta = WindowsShell.readShortcut(lnk)
                    // Matching is a plain string prefix test against the app's location path.
                    if (meta != null && meta.target.startsWith(targetPrefix)) {
                        W8.i.a(STRINGS[8] + lnk.absolutePath)
                        writeRecord(item, lnk.absolutePath)
                    }
                    if (strs != null) break
                }
            }
            if (strs != null) break
        }
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = arrayOfNulls<String>(18).also { table ->
            val next = unpack("", 43, 96, table, 0)
            // Continues filling the table at the index the first call returned.
            unpack("", 8, 112, table, next)
        } as Array<String>
        /**
         * Shared by every instance; writeRecord skips the shortcut when this returns null for the
         * app.
         */
        val LOG_TAG_HOLDER: com.jetbrains.toolbox.ConfigPathResolver = com.jetbrains.toolbox.ConfigPathResolver()

        // Splits a packed string into length-prefixed chunks and decodes each into the table.
        private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = 0
            while (true) {
                // After the first chunk, each chunk is preceded by one char whose code gives that
                // chunk's length.
                table[index++] = decode(key, flip(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) return index
                length = packed[pos].code
                pos++
            }
        }

        private fun flip(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only a single-char chunk is changed here.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 1).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7 and is XORed with the key before it is applied to
                // each char.
                val mask = when (i % 7) {
                    0 -> 60
                    1 -> 99
                    2 -> 58
                    3 -> 17
                    4 -> 26
                    5 -> 125
                    else -> 1
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
