package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import org.tinylog.kotlin.Logger

/**
 * Handler that removes stale links in the per version folder of toolbox
 * and upon installation moves the links to be active in the new folder
 *
 */
class ChannelLinkCleaner(private val channelBaseDirectory: String, channelSettings: SettingsStore) :
    FileBackedHandler(channelSettings) {

    /**
     * The name comes from the decoded string table, so its text is only known at runtime.
     */
    override val name: String
        get() = strings[2]

    override suspend fun onItemAdded(item: InstalledTool) {
        // Added and updated items both go through cleanStaleLinks, which does nothing for items
        // whose artifact path is empty.
        cleanStaleLinks(item)
    }

    override suspend fun onItemUpdated(item: InstalledTool, previousItem: InstalledTool) {
        cleanStaleLinks(item)
    }

    override suspend fun onItemPrepared(item: InstalledTool) {
        // Do nothing
    }

    override suspend fun onItemRemoved(item: InstalledTool) {
        // Items without an artifact path never get an item file or link in cleanStaleLinks, so
        // there is nothing to delete.
        if (item.settings.artifact.path.isEmpty()) {
            return
        }
        val name = readItemFile(item)
        // writeLink deletes the shortcut named by the recorded item file name; it creates nothing.
        writeLink(item, name)
    }

    override suspend fun onItemRestored(item: InstalledTool) {
        // The recorded name is read before cleanStaleLinks calls writeItemFile, so it is the name
        // saved by the earlier run.
        val currentName = readItemFile(item)
        val nameBuilt = buildFilePath(item, getItemTitle(item))
        // When the description or version changed, the built name differs, so the old shortcut is
        // deleted before cleanStaleLinks creates the new one.
        if (nameBuilt != currentName) {
            //if name is different remove old link and create the new one
            writeLink(item, currentName)
        }
        cleanStaleLinks(item)
    }

    override fun onReset() {
        // With a base directory set, only that subfolder of the shortcuts directory is scanned;
        // otherwise the whole shortcuts directory is.
        val channelDir = if (channelBaseDirectory.isNotEmpty()) {
            FileUtils.resolveFile(InstallPaths.getShortcutsDir(), channelBaseDirectory)
        } else {
            InstallPaths.getShortcutsDir()
        }
        Logger.info(strings[5] + channelDir)
        // listFiles returns null when the folder is missing or unreadable, and then the loop is
        // skipped.
        channelDir.listFiles()?.forEach { shortcutFile ->
            val shortcutInfo = Registry.readShortcutInfo(shortcutFile)
            if (shortcutInfo != null) {
                val target = File(shortcutInfo.name)
                // Files that do not parse as shortcuts are left alone; only shortcuts whose target
                // path no longer exists are deleted.
                if (!target.exists()) {
                    // remove old link if folder is missing
                    Logger.a(strings[13] + shortcutFile)
                    shortcutFile.delete()
                }
            }
        }
    }

    /**
     * Build the common relative path separated by a backslash
     *
     * @param item the tool to get data
     * @param baseName the proposed link name
     */
    override fun buildFilePath(item: InstalledTool, baseName: String): String {
        // A non-empty sanitized description always wins. Otherwise the base name is used, and the
        // display version is added unless the channel name equals strings[8]. For example, base
        // name Tool, version 1.2 and base directory Tools give Tools\Tool 1.2.
        var name = FileUtils.sanitizeName(getItemDescription(item))
        val settings = item.settings
        if (name.isEmpty()) {
            name = baseName
            if (item.channelName != strings[8]) {
                name = buildString {
                    append(name)
                    append(" ")
                    append(settings.platformVersionInfo.displayVersion())
                }
            }
        }
        // The backslash is written literally whatever the current platform.
        return if (channelBaseDirectory.isEmpty()) {
            name
        } else {
            "$channelBaseDirectory\\$name"
        }
    }


    private fun createLink(item: InstalledTool, linkName: String) {
        // Shortcuts are only created on Windows; elsewhere this returns at once.
        if (!OperatingSystem.current.isWindows()) return
        val target = ConstantHolder.shortcutTarget(item)
        val description = getItemDescription(item)
        // The strings[9] suffix is appended only when the name does not already end with it, so it
        // never appears twice.
        val finalLinkName = if (linkName.endsWith(strings[9])) {
            linkName
        } else {
            "$linkName${strings[9]}"
        }
        // When there is no target, no shortcut is created. An empty description falls back to the
        // name with version.
        if (target != null) {
            Registry.createShortcut(finalLinkName,
                description.ifEmpty { item.settings.nameWithVersion }, target)
        }
    }

    private fun writeLink(item: InstalledTool, currentName: String) {
        val finalName = if (currentName.endsWith(strings[10])) {
            currentName
        } else {
            "$currentName${strings[9]}"
        }
        // This is the only deletion used by onItemRemoved and onItemRestored.
        Registry.deleteShortcut(finalName)
    }

    /**
     * Clean remnants links from previous versions of toolbox and create the new link in the per version folder
     *
     * @param item the tool to clean files for
     */
    private fun cleanStaleLinks(item: InstalledTool) {
        if (item.settings.artifact.path.isEmpty()) {
            return
        }
        // The item file name returned here becomes the name of the link created right after.
        val itemFile = writeItemFile(item)
        createLink(item, itemFile)
        val enhancedDirectory = item.channel.installDirectory()
        Logger.a(strings[14] + enhancedDirectory)

        // Both the config directory and the strings[4] subfolder of the backup directory are
        // searched.
        val channelDirs = listOf(
            InstallPaths.getConfigDir(),
            FileUtils.resolveFile(InstallPaths.getBackupDir(), strings[4])
        )
        channelDirs
            .forEach { channelDir ->
                if (channelDir.exists()) {
                    // Missing folders are skipped by the exists check, and directories by the file
                    // filter.
                    channelDir.listFiles(FileFilter { it.isFile })?.forEach { shortcutFile ->
                        val shortcutInfo = Registry.readShortcutInfo(shortcutFile)
                        if (shortcutInfo != null) {
                            val target = shortcutInfo.name
                            // This is a substring match against the canonical install path. Any
                            // shortcut whose target contains that path is rewritten by createLink,
                            // which uses the shortcut's own absolute path as the link name.
                            if (target.contains(enhancedDirectory.canonicalPath)) {
                                // re-point the old link to the current target
                                Logger.a(strings[15] + shortcutFile.absolutePath)
                                createLink(item, shortcutFile.absolutePath)
                            }
                        }
                    }
                }
            }
    }

    companion object {
        // String table, decoded when the class is loaded
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            // The capacity is only a sizing hint; the segments decide how many entries are added.
            val result = ArrayList<String>(17)
            decodeSegment(result, "", 16, 75)
            decodeSegment(result, "", 18, 78)
            return result.toTypedArray()
        }

        /**
         * The length of the first entry is passed in. After each entry, the character at the
         * current index gives the length of the next one. The loop ends when the index reaches the
         * end of the data.
         */
        private fun decodeSegment(out: MutableList<String>, data: String, firstLength: Int, key: Int) {
            var index = -1
            var length = firstLength
            while (true) {
                // The index starts at -1 and moves one step before each read, which skips the
                // length character. With firstLength 3, the first entry is [0,3), and the next
                // length is read at index 3.
                index++
                out.add(decode(key, prepare(data.substring(index, index + length))))
                index += length
                if (index >= data.length) {
                    return
                }
                length = data[index].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Entries of a single character get an extra xor with 1 before decode runs.
                chars[0] = (chars[0].code xor 1).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 55
                    1 -> 10
                    2 -> 75
                    3 -> 36
                    4 -> 83
                    5 -> 55
                    else -> 1
                }
                // Each character is xored with the key combined with a mask chosen by its position
                // modulo 7. Interning makes equal results share one instance.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
