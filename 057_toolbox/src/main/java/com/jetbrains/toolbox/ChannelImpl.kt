/*
 * Keeps desktop shortcuts in step with the lifecycle of a tool item. Add, update and change events
 * call linkExistingFiles, which stores the item's link name through writeItemCache and creates a
 * shortcut under that name. It then re-points any shortcut files in the tools and log folders that
 * target the item's install directory. Change and delete events read the cached name back through
 * readItemCache so that the old shortcut can be removed. reset deletes shortcuts in the cache
 * folder whose targets no longer exist.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ChannelImpl(private val directory: String, channelSettings: ChannelSettings) : Channel(channelSettings) {

    override fun getChannelName() = strings17[15]

    override suspend fun onItemAdded(item: ToolboxItem) {
        linkExistingFiles(item)
    }

    override suspend fun onItemUpdated(item: ToolboxItem, previous: ToolboxItem) {
        linkExistingFiles(item)
    }

    /**
     * Removal does nothing here, so shortcuts stay in place until the item is deleted.
     */
    override suspend fun onItemRemoved(item: ToolboxItem) {
    }

    override suspend fun onItemDeleted(item: ToolboxItem) {
        // linkExistingFiles never creates a link for an item with an empty shortcut name, so there
        // is nothing to remove.
        if (item.baseItem.shortcutInfo.name.isEmpty())
            return
        val old = readItemCache(item)
        removeLink(item, old)
    }

    override suspend fun onItemChanged(item: ToolboxItem) {
        val old = readItemCache(item)
        val new = buildEntryPath(item, getItemTitle(item))
        // If the item's name changed, the shortcut under the old cached name is deleted first;
        // otherwise a stale shortcut would remain next to the new one.
        if(new != old) {
            removeLink(item, old)
        }
        linkExistingFiles(item)
    }

    override fun buildEntryPath(item: ToolboxItem, baseName: String): String {
        // A non-empty sanitized subtitle is used on its own. Otherwise the base name is used, with
        // the build version appended for channels other than one specific id. For example, "Tool"
        // and version "1.2" give "Tool 1.2", and a directory of "Apps" turns this into "Apps\Tool
        // 1.2".
        val pathName = FileUtils.sanitizeFileName(getItemSubtitle(item)).let { pathName ->
            if (pathName.isEmpty()) {
                sequenceOf(baseName, *if (item.channelId != strings17[5]) {
                    arrayOf(item.baseItem.build.version) }
                else emptyArray()).joinToString(" ")
            } else {
                pathName
            }
        }
        return if (directory.isNotEmpty()) "$directory\\$pathName" else pathName
    }

    private fun createLink(item: ToolboxItem, linkName: String) {
        // Shortcuts are created only on Windows, and only when the item has an executable path.
        if (Settings.instance.isWindows) {
            val pathName = getItemSubtitle(item)
            getFilePath(item)?.let { executablePath ->
                BinaryFiles.instance.createShortcut(
                    if (linkName.endsWith(strings17[10])) linkName else linkName + strings17[7],
                    pathName.ifEmpty { item.baseItem.displayName }, executablePath
                )
            }
        }
    }

    private fun removeLink(item: ToolboxItem, linkName: String) {
        // Unlike creation, deletion is not limited to Windows. The suffix is appended only when it
        // is missing, so "x" and "x" plus the suffix resolve to the same shortcut.
        BinaryFiles.instance.deleteShortcut(
            if (linkName.endsWith(strings17[7])) linkName else linkName + strings17[7]
        )
    }

    private fun linkExistingFiles(item: ToolboxItem) {
        if (item.baseItem.shortcutInfo.name.isEmpty())
            return
        createLink(item, writeItemCache(item))
        val toolDirectory = item.channel.installDirectory
        Logger.a(strings17[4] + toolDirectory)
        listOf(AppPaths.toolsDir, FileUtils.resolveFile(AppPaths.logDir, strings17[6]))
            .forEach { dir ->
                if (dir.exists()) {
                    (dir.listFiles(RegularFileFilter.INSTANCE) ?: emptyArray()).forEach { file ->
                        // Re-link shortcuts that point into this tool's install directory
                        if (BinaryFiles.instance.readShortcut(file)?.targetPath?.startsWith(toolDirectory.canonicalPath) == true) {
                            Logger.a(strings17[2] + file.absolutePath)
                            // The existing shortcut file is passed as the link name, so it is
                            // rewritten in place to target the item's current executable.
                            createLink(item, file.absolutePath)
                        }
                    }
                }
            }
    }

    override fun reset() {
        (if (directory.isNotEmpty()) FileUtils.resolveFile(AppPaths.cacheDir, directory)
        else AppPaths.cacheDir).apply {
            Logger.info(strings17[1] + this)
            (listFiles() ?: emptyArray()).forEach { file ->
                BinaryFiles.instance.readShortcut(file)?.also { link ->
                    if (!File(link.targetPath).exists()) {
                        Logger.a(strings17[12] + file)
                        file.delete()
                    }
                }
            }
        }
    }
    companion object {
        // Encoded string table, decoded once when the class loads
        private val strings17: Array<String> = run {
            val result = ArrayList<String>()
            for ((data, firstLength, key) in listOf(Triple("", 4, 68), Triple("", 7, 52))) {
                var length = firstLength
                var index = 0
                while (true) {
                    result.add(xorDecode(key, toChars(data.substring(index, index + length))))
                    index += length
                    if (index >= data.length) break
                    // After each chunk, one char whose code gives the length of the next chunk is
                    // read and skipped.
                    length = data[index].code
                    index++
                }
            }
            result.toTypedArray()
        }

        /**
         * Returns null when the item has no installation, or when reading its executable path
         * throws. Forward slashes become backslashes, so "C:/a/b.exe" becomes "C:\a\b.exe".
         */
        fun getFilePath(item: ToolboxItem) : String? {
            return with(item.baseItem) {
                installation?.let {
                    try {
                        it.executablePath.replace('/', '\\')
                    } catch (throwable: Throwable) {
                        null
                    }
                }
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk receives an extra fixed XOR before the main decode.
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions and is combined with the table's key for
                // each char.
                val mask = when (i % 7) {
                    0 -> 127
                    1 -> 46
                    2 -> 108
                    3 -> 12
                    4 -> 125
                    5 -> 32
                    else -> 4
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
