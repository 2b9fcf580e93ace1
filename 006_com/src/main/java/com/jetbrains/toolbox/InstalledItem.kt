/*
 * Wraps a feed item as an installed item by pairing it with a channel, an install path and an app
 * path, and adds derived properties that read through to the feed item and the channel. The
 * companion factory builds instances either from raw JSON, which is first decoded into a FeedItem,
 * or from a FeedItem directly. Both routes end in buildItemWithTitle, which normalises paths that
 * exist on disk. Two private string tables are built once when the file loads, each through
 * decodeTable and its own decoder function, and they supply describe, toString and the
 * install-file name.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.util.Comparator

data class InstalledItem(
    override val baseItem: FeedItem,
    val channel: Channel,
    val installPath: String,
    val appPath: String,
    //true if item was detected automatically
    val detected: Boolean = false,

    val windowsUninstallerFile: String? = null,

    val silent: Boolean = false,
    val title: String = ""
) : BaseImageFeedItem {
    companion object ItemFactory {
        /**
         * compareValuesBy stops at the first selector that differs, so items are ordered by title
         * and only items with equal titles, such as two empty ones, are ordered by name.
         */
        val comparator: Comparator<InstalledItem> = Comparator { first, second -> compareValuesBy(first, second, { it.title }, { it.name }) }

        /**
         * Uses installPath as the app path too and marks the item as detected; createItemWithTitle
         * does the same but keeps a caller-supplied title.
         */
        fun createItem(baseItem: JsonObject, installPath: String, channel: Channel, windowsUninstallerFile: String?) : InstalledItem
                = buildItem(baseItem, installPath, installPath, channel, windowsUninstallerFile, true)

        fun createItemWithTitle(baseItem: FeedItem, installPath: String, channel: Channel, windowsUninstallerFile: String?, title: String) : InstalledItem
                = buildItemWithTitle(baseItem, installPath, installPath, channel, windowsUninstallerFile, true, title)

        /**
         * Keeps a separate app path, marks the item as not detected and stores no uninstaller
         * file.
         */
        fun createItemAt(baseItem: JsonObject, installPath: String, appPath: String, channel: Channel) : InstalledItem
                = buildItem(baseItem, installPath, appPath, channel, null,false)

        fun createItemAtPaths(baseItem: FeedItem, installPath: String, appPath: String, channel: Channel) : InstalledItem
                = buildItemWithTitle(baseItem, installPath, appPath, channel, null,false)

        /**
         * The String overload reads entry 9 of the factory table, while the File overload, which
         * the instance method uses, reads entry 5.
         */
        fun getInstallFile(installDir: String): File {
            return File(installDir, factoryStrings[9])
        }
        fun getInstallFile(installDir: File): File {
            return File(installDir, factoryStrings[5])
        }

        private fun buildItem(baseItem: JsonObject, installPath: String, appPath: String, channel: Channel, windowsUninstallerFile: String?, isDetected: Boolean): InstalledItem {
            // Any failure to decode the JSON into a FeedItem propagates to the caller, and no item
            // is built.
            val feedItem = EmptyJson.decodeFromJsonElement(FeedItem.serializer(), baseItem)
            return buildItemWithTitle(feedItem, installPath, appPath, channel, windowsUninstallerFile, isDetected)
        }

        /**
         * title defaults to an empty string, so items built through buildItem always carry an
         * empty title and the comparator orders them by name.
         */
        private fun buildItemWithTitle(baseItem: FeedItem, installPath: String, appPath: String, channel: Channel, windowsUninstallerFile: String?, isDetected: Boolean, title: String = "") : InstalledItem {
            val installFile = File(installPath)
            val appFile = File(appPath)
            // These shadow the parameters: a path that exists on disk is replaced by File.path,
            // and a missing path is kept exactly as given.
            val installPath = if (installFile.exists()) installFile.path else installPath
            val appPath = if(appFile.exists()) appFile.path else appPath

            // silent is not passed, so newly built items start with silent set to false.
            return InstalledItem(baseItem, channel, installPath, appPath, isDetected, windowsUninstallerFile, title = title)
        }
    }
    val name: String
        get() = baseItem.name

    val location: String
        get() = baseItem.location

    val channelName: String
        get() = channel.name

    val isNotDetected: Boolean
        get() = !detected

    /**
     * A null filePath falls back to installPath, and the result goes through the File overload of
     * the factory.
     */
    fun getInstallFile(filePath: String? = null): File = ItemFactory.getInstallFile(File(filePath ?: installPath))

    override val appFile: File
        get() = File(appPath)

    /**
     * This is computed again on every access and is never cached.
     */
    val isUpdatable: Boolean get() = UpdateChecker.canUpdate(this)

    /**
     * An item is valid only if its channel name is non-empty, its install path is non-empty and
     * its feed item reports itself valid.
     */
    val isValid: Boolean get() = channel.name != "" && installPath != "" && baseItem.isValid

    fun describe() = "${itemStrings[1]}${channelName}${itemStrings[0]}" + baseItem.id + "}"

    fun toJson(cutIcons: Boolean = false): JsonObject {
        return baseItem.toJson(cutIcons)
    }

    /**
     * title is not passed to the copy, so the copy takes the default empty title.
     */
    fun withSilent(silent: Boolean) = InstalledItem(baseItem, channel, installPath, appPath, detected, windowsUninstallerFile, silent)

    /**
     * Two items are treated as the same when their install paths match, whatever their channel or
     * feed item.
     */
    fun isSameAs(other: InstalledItem) = installPath == other.installPath

    override fun toString() = "${itemStrings[8]}${baseItem.name} ${baseItem.location} $installPath"
}

/**
 * Built once at file initialisation, and every decoded entry is interned.
 */
private val itemStrings: Array<String> = decodeTable(9, "", 2, 88, "", 7, 121, ::decodeItemString)

private val factoryStrings: Array<String> = decodeTable(15, "", 7, 44, "", 7, 50, ::decodeFactoryString)

// Rebuilds an encoded string table from two blocks of length-prefixed entries.
private fun decodeTable(
    count: Int,
    firstBlock: String,
    firstLength: Int,
    firstKey: Int,
    secondBlock: String,
    secondLength: Int,
    secondKey: Int,
    decode: (Int, String) -> String
): Array<String> {
    // count must equal the total number of entries in both blocks, or table[index++] goes past the
    // end of the array.
    val table = arrayOfNulls<String>(count)
    var index = 0
    var block = firstBlock
    var length = firstLength
    var key = firstKey
    var inSecondBlock = false
    var position = 0
    while (true) {
        table[index++] = decode(key, block.substring(position, position + length))
        position += length
        if (position < block.length) {
            // Every entry after the first in a block takes its length from the char code just
            // before it. For example, a block whose first length is 2 and whose char at position 2
            // has code 3 holds entries at [0,2) and [3,6).
            length = block[position].code
            position++
        } else if (!inSecondBlock) {
            // When the first block is used up, decoding restarts at position 0 of the second block
            // with that block's own starting length and key.
            inSecondBlock = true
            block = secondBlock
            length = secondLength
            key = secondKey
            position = 0
        } else {
            break
        }
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

private fun decodeItemString(key: Int, text: String): String {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        // A one-char string gets an extra xor with 0xd before the position masks are applied.
        chars[0] = (chars[0].code xor 0xd).toChar()
    }
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 22
            1 -> 55
            2 -> 43
            3 -> 109
            4 -> 117
            5 -> 97
            else -> 13
        }
        // Each char is xored with the key xored with a mask that repeats every 7 positions. For
        // example, key 88 at i=0 gives 88 xor 22 = 78.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

private fun decodeFactoryString(key: Int, text: String): String {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        // Same scheme as decodeItemString, but with 0x67 for one-char strings and its own mask
        // cycle. For example, key 44 at i=0 gives 44 xor 49 = 29.
        chars[0] = (chars[0].code xor 0x67).toChar()
    }
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 49
            1 -> 79
            2 -> 95
            3 -> 97
            4 -> 127
            5 -> 30
            else -> 103
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
