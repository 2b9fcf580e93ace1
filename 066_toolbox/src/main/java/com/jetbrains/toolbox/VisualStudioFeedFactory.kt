/*
 * Builds feed entries for a local installation found by its executable path, and reads hive data
 * back out of such entries. createFeedItem turns the path, build version and hive into an
 * ItemRequest and a Defaults2 release record. It then passes both, with a ChannelInfo from
 * createLocalItem, to ChannelItem.createFromItem. getNextEntry and getUpdatedSuffix later recover
 * the hive from the stored installation args and channel label. Most fixed text comes from the
 * positional decodedStrings table, built once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppSettings
import com.jetbrains.toolbox.serialization.ArchiveType
import com.jetbrains.toolbox.serialization.Defaults2
import com.jetbrains.toolbox.serialization.ItemRequest
import com.jetbrains.toolbox.serialization.OperatingSystem
import com.jetbrains.toolbox.serialization.PriceInfo
import java.io.File

internal class VisualStudioFeedFactory private constructor() {

    /**
     * An empty hive drives three choices together: no display suffix, no installation args, and
     * the shorter distinguishingVersion form. For hive "Exp", the suffix wraps "Exp" between two
     * table entries and args becomes the entry-16 marker followed by "Exp".
     */
    fun createFeedItem(
        devenvExePath: File,
        version: String,
        hive: String,
        instanceId: String?,
        presentableVersion: String
    ): ChannelItem {
        val decodedStrings = decodedStrings
        val suffix = if (hive.isEmpty()) "" else "${decodedStrings[1]}$hive${decodedStrings[10]}"
        val args = if (hive.isNotEmpty()) listOf(decodedStrings[16], hive) else emptyList()
        // The release version gets the same prefix that isVisualStudio tests for.
        val releaseDate = prefixVersion(version)
        val displayName = "$presentableVersion$suffix"
        val downloadUrl = getExeDataUrl(devenvExePath)
        val installLocation = decodedStrings[19]
        val installationItem = ItemRequest(
            os = OperatingSystem.Windows,
            archiveType = ArchiveType.Copy,
            rootPackagePath = "",
            size = 0L,
            roleId = decodedStrings[2],
            args = args
        )
        val extendedHeaders = AppSettings.createDefault()
        val releaseInfo = Defaults2(
            version = releaseDate,
            kind = presentableVersion,
            name = displayName,
            downloadUrl = downloadUrl,
            installLocation = installLocation,
            build = version,
            priceInfo = PriceInfo.empty,
            eAPTagId = version,
            channel = extendedHeaders,
            installationInfo = installationItem
        )
        val distinguishingVersion =
            if (suffix.isEmpty()) "${decodedStrings[8]}$presentableVersion"
            else "${decodedStrings[22]}${presentableVersion.replace(decodedStrings[7], decodedStrings[17])}$suffix"
        // The parent directory of the executable becomes the parent id; java.io.File.getParent
        // gives null for a path with no parent.
        return ChannelItem.createFromItem(
            channelItem = releaseInfo,
            parentId = devenvExePath.parent,
            localChannelItem = createLocalItem(hive, instanceId),
            branch = null,
            distinguishingVersion = distinguishingVersion
        )
    }

    /**
     * Returns null when the label is just the recovered entry or equals table entry 3. Otherwise
     * it strips that entry off the front: label "ab12Exp" with entry "ab12" gives "Exp".
     */
    fun getUpdatedSuffix(feedItem: ChannelItem): String? {
        val decodedStrings = decodedStrings
        val nextEntry = getNextEntry(feedItem)
        return if (feedItem.channel.label == nextEntry || feedItem.channel.label == decodedStrings[3]) null
        else feedItem.channel.label.removePrefix(nextEntry)
    }

    /**
     * Takes the arg right after the first entry-5 marker. Args [marker, "Exp"] give "Exp". Args
     * [marker] give "" because index 0 is not below size - 1 = 0.
     */
    fun getNextEntry(feedItem: ChannelItem): String {
        val decodedStrings = decodedStrings
        val versionNumbers = feedItem.details.installationInfo.args
        val index = versionNumbers.indexOf(decodedStrings[5])
        return if (index == -1 || index >= versionNumbers.size - 1) "" else versionNumbers[index + 1]
    }

    fun isVisualStudio(applicationType: String): Boolean = applicationType.startsWith(decodedStrings[13])

    private fun prefixVersion(vsVersion: String): String = "${decodedStrings[13]}$vsVersion"

    fun createLocalItem(hive: String, instanceId: String?): ChannelInfo {
        val decodedStrings = decodedStrings
        // A non-null instanceId is joined to the hive, so "ab12" and "Exp" give "ab12Exp". Without
        // one, the hive alone is used, or table entry 0 when the hive is empty.
        val id = instanceId?.let { "$instanceId$hive" } ?: if (hive.isEmpty()) decodedStrings[0] else hive
        return ChannelInfo(
            isNativeLauncher = true,
            executablePathOnDisk = File(""),
            channelId = decodedStrings[14],
            channelLabel = id,
            providesExecutable = false
        )
    }

    companion object {
        /**
         * Shared by every method and read by fixed index, so entry order matters.
         */
        private val decodedStrings: Array<String> = decodeAll()

        // Reads length-prefixed chunks from two encoded blocks; the first block uses key 48, the second key 4.
        private fun decodeAll(): Array<String> {
            val decoded = Array(23) { "" }
            var index = 0
            var offset = -1
            var encoded = ""
            var length = 7
            var keyByte = 48
            var secondBlock = false
            while (true) {
                // Skips the length character that precedes each chunk.
                offset++
                val chars = toCharBuffer(encoded.substring(offset, offset + length))
                decoded[index++] = xorDecode(keyByte, chars)
                offset += length
                if (offset < encoded.length) {
                    // The character after a chunk holds the next chunk's length as its code.
                    length = encoded[offset].code
                } else if (secondBlock) {
                    return decoded
                } else {
                    // After the first block ends, state resets for the second block, whose first
                    // chunk length is fixed at 18.
                    encoded = ""
                    length = 18
                    offset = -1
                    keyByte = 4
                    secondBlock = true
                }
            }
        }

        private fun toCharBuffer(value: String): CharArray {
            val charArray = value.toCharArray()
            // One-character chunks get an extra XOR before the shared step.
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 20).toChar()
            }
            return charArray
        }

        private fun xorDecode(keyByte: Int, char: CharArray): String {
            for (i in char.indices) {
                val fillerPadding = when (i % 7) {
                    0 -> 2
                    1 -> 111
                    2 -> 26
                    3 -> 54
                    4 -> 88
                    5 -> 31
                    else -> 20
                }
                // Each character is XORed with the key combined with a value that cycles every
                // seven positions.
                char[i] = (char[i].code xor (keyByte xor fillerPadding)).toChar()
            }
            // Interning lets equal table entries share one String instance.
            return char.concatToString().intern()
        }
    }
}
