/*
 * This pipeline step keeps Windows shortcuts in step with installed items. Adding or changing an
 * item creates its shortcut, and any shortcut under the update or state directories that targets
 * the item's executable is re-created. Finishing deletes the shortcut, and failure deletes a
 * shortcut whose stored name no longer matches the built one before creating links again. Link
 * names come from buildOutputPath, and the name passed to the link calls comes from the base
 * class's loadOrGenerate and saveDesktopFile. Resetting deletes shortcuts in the toolbox directory
 * whose target file no longer exists.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ChannelLinks(private val subDirectory: String, channelSettings: ChannelSettingsStore) : AbstractItemCache(channelSettings) {
    override fun getStepName(): String = strings[14]

    override suspend fun onItemAdded(item: InstalledItem) {
        cleanLinks(item)
    }

    override suspend fun onItemChanged(item: InstalledItem, previous: InstalledItem) {
        cleanLinks(item)
    }

    override suspend fun onItemRemoved(item: InstalledItem) {
    }

    override suspend fun onItemFinished(item: InstalledItem) {
        // Items with an empty launcher path never get links, so there is nothing to remove.
        if (item.baseItem.launcher().path().isEmpty()) return
        removeLink(item, loadOrGenerate(item))
    }

    override suspend fun onItemFailed(item: InstalledItem) {
        val hash = loadOrGenerate(item)
        // The stored name is removed only when it differs from a freshly built one. cleanLinks
        // then creates the link under the current name.
        if (buildOutputPath(item, getDisplayName(item)) != hash) {
            removeLink(item, hash)
        }
        cleanLinks(item)
    }

    override fun buildOutputPath(item: InstalledItem, baseName: String): String {
        // A non-empty sanitised startup name is used as is. Otherwise the base name is used, with
        // the version label appended unless the channel name equals strings[3]. For example,
        // subDirectory "Apps" and link "Foo 1.2" give "Apps\Foo 1.2".
        var link = getStartupName(item).sanitizeName()
        if (link.isEmpty()) {
            link = baseName
            val baseItem = item.baseItem
            if (item.channelName != strings[3]) {
                link = "$link ${baseItem.version().label()}"
            }
        }
        // The separator is always a backslash, whatever the platform.
        return if (subDirectory.isEmpty()) link else "$subDirectory\\$link"
    }

    private fun createLink(item: InstalledItem, linkName: String) {
        if (!Capabilities.isWindows) return
        // Shortcuts are created only on Windows and only when the executable exists, because its
        // path doubles as the icon.
        val iconPath = resolveIconPath(item)
        val linkTarget = getStartupName(item)
        if (iconPath != null) {
            // The suffix is appended only when it is missing, so a full shortcut path passed by
            // cleanLinks is kept as is.
            val path = if (linkName.endsWith(strings[0])) linkName else "$linkName${strings[0]}"
            // The target falls back to the item's launch path when there is no startup name.
            ShortcutManager.createShortcut(path, linkTarget.ifEmpty { item.baseItem.launchPath() }, iconPath)
        }
    }

    private fun removeLink(item: InstalledItem, linkName: String) {
        val path = if (linkName.endsWith(strings[6])) linkName else "$linkName${strings[0]}"
        // Deletion is not limited to Windows, unlike creation.
        ShortcutManager.deleteShortcut(path)
    }

    // Creates the item's link and re-creates existing shortcuts that point at the item's executable.
    private fun cleanLinks(item: InstalledItem) {
        if (item.baseItem.launcher().path().isEmpty()) return
        // The name returned by saveDesktopFile becomes the link name.
        val hash = saveDesktopFile(item)
        createLink(item, hash)
        val selectedFile = item.channel.executableFile()
        Logger.a("${strings[15]}$selectedFile")
        // Roots that do not exist are skipped, and a null listing is treated as empty.
        val candidates = listOf(ToolboxPaths.updateDir, ToolboxPaths.stateDir.resolveChild(strings[12]))
        for (root in candidates) {
            if (root.exists()) {
                val files = root.listFiles(FileMatchFilter) ?: emptyArray()
                for (file in files) {
                    val link = ShortcutManager.readShortcut(file)
                    if (link != null) {
                        val target = link.name
                        // Matching shortcuts are rewritten in place with the current target and
                        // icon.
                        if (target.a(selectedFile.canonicalPath)) {
                            Logger.a("${strings[7]}${file.absolutePath}")
                            createLink(item, file.absolutePath)
                        }
                    }
                }
            }
        }
    }

    override fun onReset() {
        val dir = if (subDirectory.isNotEmpty()) ToolboxPaths.toolboxDir.resolveChild(subDirectory) else ToolboxPaths.toolboxDir
        Logger.info("${strings[5]}$dir")
        for (file in dir.listFiles() ?: emptyArray()) {
            ShortcutManager.readShortcut(file)?.let {
                // Files that readShortcut cannot read are left alone. Only shortcuts whose target
                // has vanished are deleted.
                if (!File(it.name).exists()) {
                    Logger.a("${strings[8]}$file")
                    file.delete()
                }
            }
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Returns null when the executable is not on disk.
         */
        fun resolveIconPath(item: InstalledItem): String? =
            item.channel.executableFile().takeIf { it.exists() }?.absolutePath

        // Builds the string table from two encoded blocks of length-prefixed segments.
        private fun decodeStrings(): Array<String> {
            @Suppress("UNCHECKED_CAST")
            val result = arrayOfNulls<String>(17) as Array<String>
            var count = 0
            for ((block, firstLength, key) in listOf(Triple("", 4, 82), Triple("", 43, 87))) {
                var length = firstLength
                var start = 0
                while (true) {
                    result[count++] = decode(key, unmask(block.substring(start, start + length)))
                    start += length
                    if (start >= block.length) break
                    // The character after each segment holds the length of the next segment.
                    length = block[start].code
                    start++
                }
            }
            return result
        }

        private fun unmask(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                // A one-character segment gets an extra XOR with 6. An empty segment would fail
                // here.
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 41
                    1 -> 6
                    2 -> 18
                    3 -> 53
                    4 -> 22
                    5 -> 81
                    else -> 6
                }
                // For example, index 3 uses mask 53, and with key 82 each character is XORed with
                // 103.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
