/*
 * Builds Windows copy-install feed items for an executable given as devenvExePath and reads values
 * back out of such items. createFeedItem combines the version, an optional hive and the
 * executable's fingerprint into a ToolboxItem, then wraps it with the Channel from
 * createInstanceInfo. getNextVersion and findVersionSuffix later parse the install arguments and
 * channel id. Labels and prefixes come from a companion string table built once in two passes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelOption
import com.jetbrains.toolbox.model.InstallRequest
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.OrderedItem2
import com.jetbrains.toolbox.model.PackageType
import com.jetbrains.toolbox.model.ToolboxItem

import java.io.File

class VsInstanceFactory {
    fun createFeedItem(
        devenvExePath: File,
        version: String,
        hive: String,
        instanceId: String?,
        presentableVersion: String
    ): FeedItem {
        // A hive adds a suffix wrapped in entries 7 and 16 and is passed as the argument after
        // entry 5; an empty hive leaves both empty.
        val hiveSuffix = if (hive.isEmpty()) "" else strings[7] + hive + strings[16]
        val installArguments = if (hive.isNotEmpty()) listOf(strings[5], hive) else emptyList()
        val channelId = buildVersionLabel(version)
        val name = presentableVersion + hiveSuffix

        val fingerprint = FileUtils.getFileFingerprint(devenvExePath)
        val platformCode = strings[20]
        val item = ToolboxItem(
            channelId, presentableVersion, name = name, fingerprint = fingerprint, platformCode = platformCode,
            fullVersion = version, order = OrderedItem2.empty, version = version, build = ChannelOption.default,
            installRequest = InstallRequest(OperatingSystem.Windows, PackageType.Copy, "", 0, executable = strings[1], arguments = installArguments)
        )
        // Without a hive the identifier is entry 11 plus the presentable version; with one, it is
        // entry 0 plus the version with entry 3 replaced by entry 2, then the hive suffix.
        val itemIdentifier = if (hiveSuffix.isEmpty()) strings[11] + presentableVersion else strings[0] + presentableVersion.replace(
            strings[3],
            strings[2]
        ) + hiveSuffix
        // The executable's parent directory is passed along with the Channel from
        // createInstanceInfo.
        return FeedItem.factory.createItem(item, devenvExePath.parent, createInstanceInfo(hive, instanceId), null, itemIdentifier)
    }

    /**
     * The prefix match is case-sensitive because ignoreCase is false.
     */
    fun isVisualStudioType(applicationType: String): Boolean = applicationType.startsWith(strings[21], false)

    fun findVersionSuffix(feedItem: FeedItem): String? {
        val nextVersionPrefix = getNextVersion(feedItem)
        // Returns null when the channel id equals the next-version argument or entry 10; otherwise
        // removeSuffix strips that argument only if present, so id "ab" with argument "b" gives
        // "a".
        return if (feedItem.channel.channelId == nextVersionPrefix || feedItem.channel.channelId == strings[10]) null else feedItem.channel.channelId.removeSuffix(
            nextVersionPrefix
        )
    }

    fun getNextVersion(feedItem: FeedItem): String {
        val arguments = feedItem.baseItem.installRequest.arguments
        val versionArgumentIndex = arguments.indexOf(strings[9])
        // Reads the argument right after entry 9, so arguments entry 9 then "17" give "17"; a
        // missing or trailing entry 9 gives an empty string.
        return if (versionArgumentIndex == -1 || versionArgumentIndex >= arguments.size - 1) "" else arguments[versionArgumentIndex + 1]
    }

    private fun buildVersionLabel(vsVersion: String) = strings[13] + vsVersion

    fun createInstanceInfo(hive: String, instanceId: String?): Channel {
        // A non-null instanceId gets the hive appended, so "abc" with hive "x" gives "abcx";
        // without an id, an empty hive falls back to entry 14.
        val id = if (instanceId != null) instanceId + hive else if (hive.isEmpty()) strings[14] else hive
        return Channel(true, File(""), strings[13], id, false)
    }

    companion object {
        // Decodes the obfuscated string table.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(23)
            var count = 0
            var encoded = ""
            var length = "".length
            var chunkLength = '\r'.code
            var start = -1
            // The first segment starts with 13-character chunks under key 30, the second with 12
            // and key 53; count keeps running so the second segment's strings follow the first's.
            var key = 30
            var secondPart = false
            while (true) {
                start++
                result[count++] = decode(key, mask(encoded.substring(start, start + chunkLength)))
                start += chunkLength
                if (start < length) {
                    chunkLength = encoded[start].code
                    continue
                }
                if (secondPart) {
                    break
                }
                encoded = ""
                length = "".length
                chunkLength = '\u000c'.code
                start = -1
                key = 53
                secondPart = true
            }
            return@run result as Array<String>
        }

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x61).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 28

                    1 -> 59

                    2 -> 57

                    3 -> 37

                    4 -> 105

                    5 -> 8

                    else -> 97
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
