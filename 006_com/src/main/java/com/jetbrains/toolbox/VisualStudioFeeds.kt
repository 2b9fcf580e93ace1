/*
 * Builds installed-item records for a Visual Studio installation and reads channel details back
 * from such records. createFeedItem turns a devenv executable path, version, optional hive and
 * instance id into a FeedItem2. It wraps that item with a title and a Channel from createItem and
 * places it in the executable's parent directory. getChannelName reads a name from an item's token
 * list, and extractDiffSuffix compares that name with the channel id. Fixed texts come from a
 * string table decoded once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelInfo
import com.jetbrains.toolbox.model.FeedItem2
import com.jetbrains.toolbox.model.IconSetting
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.PackageType
import com.jetbrains.toolbox.model.ProductDescriptorSource
import java.io.File

class VisualStudioFeeds private constructor() {
    fun createFeedItem(
        devenvExePath: File,
        version: String,
        hive: String,
        instanceId: String?,
        presentableVersion: String,
    ): InstalledItem {
        // With a hive, the label is the hive between two table entries, and it is appended both to
        // the display version and to the title. Without a hive, the label is empty.
        val diffLabel =
            if (hive.isEmpty()) "" else strings[3] + hive + strings[21]

        // The hive is passed on as an argument list made of a table entry followed by the hive
        // itself.
        val diffIds: List<String> = if (hive.isNotEmpty()) {
            listOf(strings[11], hive)
        } else emptyList()

        val itemId = buildVersionId(version)
        val itemDisplayVersion = presentableVersion + diffLabel
        val downloadUrl = FileUtils2.exeToDataUri(devenvExePath)
        val operation = strings[9]
        val icon = IconSetting(
            os = OperatingSystem.Windows,
            type = PackageType.Copy,
            installPath = "",
            size = 0L,
            download = strings[22],
            arguments = diffIds,
        )

        val packages = ProductDescriptorSource.empty()

        val feedItem = FeedItem2(
            id = itemId,
            name = presentableVersion,
            version = itemDisplayVersion,
            productDescriptorUrl = downloadUrl,
            productDescriptorApiVersion = operation,
            buildNumber = version,
            channel = ChannelInfo.empty(),
            releaseDate = version,
            targetVersion = packages,
            icon = icon,
        )

        // Titles without a hive use one prefix. With a hive, a different prefix is used and one
        // substring of the presentable version is replaced.
        val itemLabel = if (diffLabel.isEmpty()) {
            strings[20] + presentableVersion
        } else {
            strings[4] + presentableVersion.replace(strings[10], strings[13]) + diffLabel
        }

        return InstalledItem.createItemWithTitle(
            feedItem,
            devenvExePath.parent,
            createItem(hive, instanceId),
            null,
            itemLabel
        )
    }

    fun extractDiffSuffix(feedItem: InstalledItem): String? {
        val itemChannelName = feedItem.channel.id
        val channelName = getChannelName(feedItem)

        // Returns null when the channel id equals the token-derived name or one fixed table entry.
        // Otherwise the name is stripped as a prefix, so id abcX with name abc gives X, and an
        // empty name leaves the id unchanged.
        return when (itemChannelName) {
            channelName -> null
            strings[2] -> null
            else -> itemChannelName.removePrefix(channelName)
        }
    }

    fun getChannelName(feedItem: InstalledItem): String {
        val tokens = feedItem.baseItem.components.tokens
        // Returns the token after the first marker token, or an empty string if the marker is
        // missing or is the last token. For example, [a, M, b] gives b, and [a, M] gives an empty
        // string.
        return tokens.indexOf(strings[15]).let {
            if (it != -1 && it < tokens.size - 1) {
                tokens[it + 1]
            } else {
                ""
            }
        }
    }

    fun isVsApplicationType(applicationType: String): Boolean {
        return applicationType.startsWith(strings[16])
    }

    private fun buildVersionId(vsVersion: String) = strings[1] + vsVersion

    companion object {
        private val strings: Array<String> = buildStringTable()

        // Decodes the encoded string table, read in two segments with their own keys.
        private fun buildStringTable(): Array<String> {
            val table = arrayOfNulls<String>(23)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 7
            var offset = -1
            var key = 51
            var lastSegment = false
            while (true) {
                offset++
                table[count++] = decode(key, encoded.substring(offset, offset + chunkLength))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].code
                } else if (!lastSegment) {
                    encoded = ""
                    length = encoded.length
                    chunkLength = 6
                    offset = -1
                    key = 3
                    lastSegment = true
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * XORs each char with key XOR a mask chosen by index mod 7, after an extra XOR with 0xf
         * for one-char chunks. For index 2 with key 51, the XOR value is 51 xor 52 = 7.
         */
        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xf).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 118
                    1 -> 80
                    2 -> 52
                    3 -> 122
                    4 -> 121
                    5 -> 6
                    else -> 15
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
    fun createItem(hive: String, instanceId: String?): Channel {
        // An instance id always wins and is joined with the hive, so i1 and Exp give i1Exp.
        // Without an instance id, an empty hive maps to a fixed table entry, and any other hive is
        // used as it is.
        val id = when {
            (instanceId != null) -> "$instanceId$hive"
            hive.isEmpty() -> strings[0]
            else -> hive
        }

        // Uses the same table entry that isVsApplicationType checks as a prefix.
        return Channel(true, File(""), strings[16], id, false)
    }
}
