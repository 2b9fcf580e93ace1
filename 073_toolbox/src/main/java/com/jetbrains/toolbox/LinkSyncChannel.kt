/*
 * Keeps shortcut files in step with installed items by reacting to the item callbacks of
 * CachedItemProcessor. Added, changed and updated items go through removeLinks. It writes a
 * shortcut for the item, then rewrites every shortcut in two scanned folders whose target lies
 * under the item's channel directory. Deleted items, and updated items whose stored link name has
 * changed, have the shortcut under that name deleted through registerLink. resolveFilePath builds
 * the link path, and reset drops shortcuts in the install folder whose targets no longer exist.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.b.VX

class LinkSyncChannel(private val channelDir: String, settings: SettingsStore) : CachedItemProcessor(settings)
{
    override val title: String
        get() = string(12)

    override suspend fun onItemAdded(item: InstalledItem)
    {
        removeLinks(item)
    }

    override suspend fun onItemChanged(item: InstalledItem, previous: InstalledItem)
    {
        removeLinks(item)
    }

    /**
     * Removal does nothing here; shortcut deletion happens only in onItemDeleted and
     * onItemUpdated.
     */
    override suspend fun onItemRemoved(item: InstalledItem)
    {
    }

    override suspend fun onItemDeleted(item: InstalledItem)
    {
        // Items with an empty package name are skipped, so no shortcut is deleted for them.
        if (item.settings.packageInfo.name.isEmpty()) return
        val linkName = readItemText(item)
        registerLink(item, linkName)
    }

    override suspend fun onItemUpdated(item: InstalledItem)
    {
        val linkName = readItemText(item)
        val installedLink = resolveFilePath(item, getItemBaseName(item))
        // The old shortcut is deleted only when the name from readItemText differs from the
        // freshly resolved path. That way a renamed item does not keep its stale shortcut, and
        // removeLinks below writes the new one.
        if (installedLink != linkName)
        {
            registerLink(item, linkName)
        }

        removeLinks(item)
    }

    override fun resolveFilePath(item: InstalledItem, baseName: String): String
    {
        // The name comes from FileUtils.sanitizeName applied to the item description. If that
        // result is empty, the base name is used instead, with the channel display name appended
        // for any channel other than string(0).
        var description = FileUtils.sanitizeName(getItemDescription(item))
        if (description.isEmpty())
        {
            description = baseName
            if (item.channelId != string(0))
            {
                description += " ${item.settings.channel.displayName}"
            }
        }

        // Worked case: empty description, base name "App", channelDir "Tools". The result is
        // "Tools\App" plus a space and the display name for a non-default channel, joined with a
        // backslash separator.
        return if (channelDir.isEmpty())
        {
            description
        }
        else
        {
            "${channelDir}\\$description"
        }
    }

    private fun createLink(item: InstalledItem, linkName: String)
    {
        // Shortcuts are only ever created on Windows; on other systems this returns without
        // touching anything.
        if (!OperatingSystem.isWindows)
            return
        val filePath = pathResolver.getItemFilePath(item)
        val description = getItemDescription(item)
        // No shortcut is written when the item's file path cannot be resolved.
        if (filePath != null)
        {
            // The string(5) suffix is appended only when it is missing, so a name that already
            // carries it is not suffixed twice.
            val creatingLink = if (linkName.endsWith(string(5))) linkName else "$linkName${string(5)}"
            ExecutableInspector.createShortcut(creatingLink, description.ifEmpty { item.settings.nameWithVersion }, filePath)
        }
    }

    private fun registerLink(item: InstalledItem, linkName: String)
    {
        // The name to delete is built from linkName, with string(5) appended unless it already
        // ends with string(13).
        val deletingLink = if (linkName.endsWith(string(13))) linkName else "$linkName${string(5)}"
        ExecutableInspector.deleteShortcut(deletingLink)
    }

    private fun removeLinks(item: InstalledItem)
    {
        if (item.settings.packageInfo.name.isEmpty()) return

        // The item's own shortcut is written first, under the name returned by writeItemText,
        // before the existing shortcuts are scanned.
        createLink(item, writeItemText(item))

        val installDir = item.channel.file
        VX.j.a("${string(15)}$installDir")

        val linkDirs = listOf(
            AppPaths.cacheDir,
            FileUtils.resolveChild(AppPaths.localDir, string(14))
        )
        for (dir in linkDirs)
        {
            if (dir.exists())
            {
                // A missing or unreadable folder yields null from listFiles, which is treated as
                // empty.
                for (link in dir.listFiles(FileExtensionFilter) ?: emptyArray())
                {
                    val target = ExecutableInspector.readShortcut(link)?.name
                    // Matching is a plain prefix test against the canonical path of the channel's
                    // file. Links whose target cannot be read are ignored.
                    if (target != null && target.startsWith(installDir.canonicalPath))
                    {
                        VX.j.a("${string(2)}${link.absolutePath}")
                        // The matching link's absolute path is handed to createLink, so the
                        // shortcut is written at that same location.
                        createLink(item, link.absolutePath)
                    }
                }
            }
        }
    }

    override fun reset()
    {
        // The folder scanned is channelDir under AppPaths.installDir, or the install folder itself
        // when channelDir is empty.
        val dir =
            if (channelDir.isNotEmpty()) FileUtils.resolveChild(
                AppPaths.installDir,
                channelDir
            ) else AppPaths.installDir
        VX.j.b("${string(3)}$dir")
        for (link in dir.listFiles() ?: emptyArray())
        {
            val target = ExecutableInspector.readShortcut(link)?.name
            // Only links with a readable target that no longer exists are deleted. Files that are
            // not readable as shortcuts are kept.
            if (target != null && !File(target).exists())
            {
                VX.j.a("${string(8)}$link")
                link.delete()
            }
        }
    }

    companion object
    {
        // The table is built once, when the companion object is initialised, and string(index)
        // reads from it.
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from length-prefixed encoded chunks
        private fun decodeStrings(): Array<String>
        {
            val table = arrayOfNulls<String>(17)
            var count = 0
            var source = ""
            var length = "".length
            var chunkLength = 4
            var offset = -1
            // Two passes run over the chunks, the first with key 101 and the second with key 58.
            // After each chunk, the character at the new offset gives the next chunk's length.
            outer@ while (true)
            {
                var key = 101
                offset++
                var chunk = source.substring(offset, offset + chunkLength)
                var secondPass = false
                while (true)
                {
                    val decoded = decode(key, toChars(chunk))
                    if (secondPass)
                    {
                        table[count++] = decoded
                        offset += chunkLength
                        if (offset < length)
                        {
                            chunkLength = source[offset].code
                        }
                        else
                        {
                            @Suppress("UNCHECKED_CAST")
                            return table as Array<String>
                        }
                    }
                    else
                    {
                        table[count++] = decoded
                        offset += chunkLength
                        if (offset < length)
                        {
                            chunkLength = source[offset].code
                            continue@outer
                        }
                        source = ""
                        length = "".length
                        chunkLength = '+'.code
                        offset = -1
                    }
                    key = 58
                    offset++
                    chunk = source.substring(offset, offset + chunkLength)
                    secondPass = true
                }
            }
        }

        private fun toChars(text: String): CharArray
        {
            val chars = text.toCharArray()
            if (chars.size < 2)
            {
                // A chunk of a single character gets an extra XOR with 0x54 before decoding.
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String
        {
            for (index in chars.indices)
            {
                // The mask cycles with period 7 over the character index and is combined with the
                // pass key by XOR.
                val mask = when (index % 7)
                {
                    0 -> 110
                    1 -> 108
                    2 -> 76
                    3 -> 62
                    4 -> 20
                    5 -> 48
                    else -> 84
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        // A single resolver is shared by every instance; createLink uses it to find the item's
        // file path.
        @JvmField
        val pathResolver: ItemPathResolver = ItemPathResolver()

        private fun string(index: Int): String = strings[index]
    }
}
