package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Manages the links created for the installed items of a channel.
 *
 * This class handles creation and removal of links
 * based on the channel configuration and item state.
 *
 * @property subdirectory The subdirectory of the links directory used by this page, empty for none.
 * @param channelSettings The settings associated with this page's channel.
 */
class ChannelSettingsPage(private val subdirectory: String, channelSettings: ChannelSettings) : SettingsPage(channelSettings) {

    /**
     * @return The title of this settings page.
     */
    override val title: String
        get() = strings[5]

    /**
     * Called when an item is started. Creates the item's links.
     *
     * @param item The item that was started.
     */
    override suspend fun onStart(item: InstalledItem)
    {
        createLinks(item)
    }

    /**
     * Called when an item is updated. Re-creates the item's links.
     *
     * @param item The item that was updated.
     * @param previous The previous state of the item.
     */
    override suspend fun onUpdate(item: InstalledItem, previous: InstalledItem)
    {
        createLinks(item)
    }

    /**
     * Called when an item is removed. No action is taken.
     *
     * @param item The item that was removed.
     */
    override suspend fun onRemove(item: InstalledItem) {}

    /**
     * Called when an item installation is canceled.
     * Removes the item's link unless the item has no link name.
     *
     * @param item The item that was canceled.
     */
    override suspend fun onCancel(item: InstalledItem)
    {
        if (item.details.shortcut.name.isEmpty()) return

        removeLink(item, readEntry(item))
    }

    /**
     * Called when an error occurs during the item's lifecycle.
     * Removes the stored link if its path no longer matches and re-creates the links.
     *
     * @param item The item with the error.
     */
    override suspend fun onError(item: InstalledItem)
    {
        val name = readEntry(item)

        if (buildPath(item, defaultName(item)) != name) removeLink(item, name)
        createLinks(item)
    }

    /**
     * Builds the path of the link for a given item.
     * Includes the subdirectory if defined.
     *
     * @param item The item to build the path for.
     * @param baseName The name to use when the item has no name of its own.
     * @return The path of the link.
     */
    override fun buildPath(item: InstalledItem, baseName: String): String
    {
        var name = getItemName(item)
        // Ensure the item name is safe for file paths.
        name = FileUtils.normalizeText(name)

        // Fallback to the base name if the normalized name is empty.
        if (name.isEmpty()) {
            name = baseName

            val details = item.details
            // Append the version for items of other channels.
            if (item.channelLabel != strings[3]) name += " " + details.version.text
        }

        // If there's no subdirectory, return the name directly.
        if (subdirectory.isEmpty()) return name
        // Otherwise, combine with subdirectory.
        return "$subdirectory\\$name"
    }

    /**
     * Creates a link file for the item.
     *
     * @param item The item for which to create the link.
     * @param path The path to the link file.
     */
    private fun createLink(item: InstalledItem, path: String)
    {
        // Links are only created on Windows.
        if (!OsType.isWindows()) return

        // Resolve the file the link points to.
        val filePath = companion.resolveItemFilePath(item)
        val itemName = getItemName(item)
        if (filePath != null) {
            // Append the link suffix unless the path already ends with it.
            val fullPath = if (path.endsWith(strings[10])) path else path + strings[10]
            // Create the link using the Registry helper.
            Registry.createShortcut(fullPath, if (itemName.isEmpty()) item.details.displayName else itemName, filePath)
        }
    }

    /**
     * Removes a link file.
     *
     * @param item The item (not used in this method body, but kept for context).
     * @param path The path to the link file.
     */
    private fun removeLink(item: InstalledItem, path: String)
    {
        // Append the link suffix unless the path already ends with the checked one.
        val fullPath = if (path.endsWith(strings[6])) path else path + strings[10]
        // Delete the link using the Registry helper.
        Registry.deleteShortcut(fullPath)
    }

    /**
     * Creates all links for a given item.
     * This includes the primary item link and existing links that point into the item's directory.
     *
     * @param item The item for which to create links.
     */
    private fun createLinks(item: InstalledItem)
    {
        if (item.details.shortcut.name.isEmpty()) return

        // Create the main link for the item.
        createLink(item, writeEntry(item))

        // Get the item's directory to match existing links against.
        val channelDir = item.channel.directory
        Logger.debug("${strings[9]}$channelDir")

        // Directories to look for existing link files.
        val dirs = listOf(AppDirs.settingsDir, FileUtils.dir(AppDirs.cacheDir, strings[16]))
        for (dir in dirs) {
            if (dir.exists()) {
                val linkFiles = dir.listFiles(ExtensionFileFilter) ?: emptyArray()
                // Iterate through each link file found.
                for (linkFile in linkFiles) {
                    // Read the link to determine its target.
                    val shortcut = Registry.readShortcut(linkFile)
                    if (shortcut != null) {
                        // If the link target lies within the item's directory, re-create the link.
                        if (shortcut.name.startsWith(channelDir.canonicalPath)) {
                            Logger.debug("${strings[4]}${linkFile.absolutePath}")
                            createLink(item, linkFile.absolutePath)
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when the channel settings page starts.
     * Deletes link files in the links directory whose targets no longer exist.
     */
    override fun onStart()
    {
        // Determine the directory containing link files based on the subdirectory.
        val linksDir = if (subdirectory.isNotEmpty()) FileUtils.dir(AppDirs.configDir, subdirectory) else AppDirs.configDir
        Logger.info("${strings[8]}$linksDir")
        val linkFiles = linksDir.listFiles() ?: emptyArray()
        for (linkFile in linkFiles) {
            // Read the link to get its target path.
            val shortcut = Registry.readShortcut(linkFile)
            // The link's target is gone.
            if (shortcut != null && !File(shortcut.name).exists()) {
                Logger.debug("${strings[0]}$linkFile")
                // Delete the broken link file.
                linkFile.delete()
            }
        }
    }

    companion object {
        /**
         * Resolves the file path an item's link points to.
         */
        val companion = ItemPathResolver()
        private val strings: Array<String> = buildStrings()

        private fun decodeChars3(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 0x17).toChar()
            }
            return charArray
        }

        private fun decrypt(i: Int, charArray: CharArray): String {
            var j = 0
            while (j < charArray.size) {
                charArray[j] = (charArray[j].code xor (i xor (when (j % 7) {
                    0 -> 117
                    1 -> 36
                    2 -> 114
                    3 -> 56
                    4 -> 11
                    5 -> 48
                    else -> 23
                }))).toChar()
                j++
            }
            return String(charArray).intern()
        }

        // Decodes the string table from two length-prefixed segments, each with its own key.
        private fun buildStrings(): Array<String> {
            val arrayOfString = arrayOfNulls<String>(17)
            var i = 0
            var split = ""
            var splitLen = split.length
            var toc = 27
            var parsePos = -1
            var key = 92
            var secondPart = false
            while (true) {
                parsePos++
                arrayOfString[i++] = decrypt(key, decodeChars3(split.substring(parsePos, parsePos + toc)))
                parsePos += toc
                if (parsePos < splitLen) {
                    toc = split[parsePos].code
                    continue
                }
                if (secondPart) break
                split = ""
                splitLen = split.length
                toc = 8
                parsePos = -1
                key = 90
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return arrayOfString as Array<String>
        }
    }
}
