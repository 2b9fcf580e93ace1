/*
 * Builds toolbox entries for an installation located by its executable path, version, hive and
 * instance id, and reads values back out of such entries. createFeedItem builds a feed item with a
 * launch icon whose arguments carry the hive, adds a highlight text and channel info from
 * createInstanceInfo, and passes them to ToolboxItem.factory. getInstallerPath and
 * findInstanceSuffix read the launch arguments and the name of an existing item. All fixed text is
 * looked up by index in a string table that the companion builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.BuildVersion
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.IconFileName
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.PackageFormat
import com.jetbrains.toolbox.model.VersionInfo
import java.io.File

class VsFeedFactory private constructor()
{
    /**
     * An empty hive gives no hive tag and no launch arguments. A non-empty hive becomes a
     * two-element argument list, a fixed flag followed by the hive, and is also wrapped into a tag
     * appended to the install path and the highlight.
     */
    fun createFeedItem(devenvExePath: File, version: String, hive: String, instanceId: String?, presentableVersion: String): ToolboxItem
    {
        val hiveTag = hive.takeUnless { it.isEmpty() }?.let { "${strings[13]}${hive}${strings[0]}" } ?: ""
        val tags = hive.takeIf { it.isNotEmpty() }?.let { listOf(strings[18], it) } ?: listOf()

        val versionName = buildVersionName(version)
        val versionWithHive = "$presentableVersion$hiveTag"
        // The fingerprint is computed by FileCopier from the executable itself.
        val fingerprint = FileCopier.getExecutableFingerprint(devenvExePath)

        val icon = IconFileName(OperatingSystem.Windows, PackageFormat.Copy, "", 0, executable = strings[8], arguments = tags)
        val feedItem = FeedItem(
            versionName = versionName, presentableVersion = presentableVersion, installPath = versionWithHive, fingerprint = fingerprint,
            type = strings[15], buildNumber = version,
            untilBuild = BuildVersion.unknown(),
            fullVersion = version, version = VersionInfo.empty(), icon = icon
        )

        // The two highlight forms differ only in their fixed prefix, in a text replacement inside
        // presentableVersion and in the appended hive tag when a hive is present.
        val highlight = if (hiveTag.isEmpty())
        {
            "${strings[19]}$presentableVersion"
        }
        else
        {
            "${strings[22]}${presentableVersion.replace(strings[9], strings[10])}$hiveTag"
        }

        return ToolboxItem.factory.create(feedItem, devenvExePath.parent, createInstanceInfo(hive, instanceId), null, highlight = highlight)
    }

    /**
     * The type is supported exactly when it ends with the same table entry that createInstanceInfo
     * stores in each Channel.
     */
    fun isSupportedType(applicationType: String) = applicationType.endsWith(strings[12])

    /**
     * Returns the item's name with the installer path suffix removed,
     * or null when the name is the installer path itself or the fallback name.
     */
    fun findInstanceSuffix(feedItem: ToolboxItem): String?
    {
        // The name is null when it equals the installer path or a fixed fallback; otherwise
        // removeSuffix strips the path, and it leaves the name unchanged when the name does not
        // end with that path, for example when the path is empty.
        val installerPath = getInstallerPath(feedItem)
        val info = feedItem.info
        if (info.name == installerPath || info.name == strings[2])
            return null

        return info.name.removeSuffix(installerPath)
    }

    fun getInstallerPath(feedItem: ToolboxItem): String
    {
        val paramIndex = feedItem.feedItem.icon.arguments.indexOf(strings[16])

        // The flag counts only when a value follows it; for example, arguments [flag, x] give x,
        // while [x, flag] or a list without the flag give an empty string.
        return if (paramIndex != -1 && paramIndex < feedItem.feedItem.icon.arguments.size - 1)
        {
            feedItem.feedItem.icon.arguments[paramIndex + 1]
        }
        else
        {
            ""
        }
    }

    private fun buildVersionName(vsVersion: String) = "${strings[14]}$vsVersion"

    fun createInstanceInfo(hive: String, instanceId: String?): Channel
    {
        // With an instance id, the channel id is the id followed by the hive, so "abc" with hive
        // "x" gives "abcx"; without an id, the hive is used, or a fixed default when the hive is
        // empty.
        val id = instanceId?.let { "$it$hive" } ?: hive.ifEmpty { strings[17] }
        return Channel(true, File(""), strings[12], id, false)
    }

    companion object
    {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two encoded blobs of length-prefixed chunks.
        private fun decodeStrings(): Array<String>
        {
            val result = Array(23) { "" }
            var count = 0
            var blob = ""
            var key = 72
            var chunkLength = 6
            var index = -1
            var lastBlob = false
            while (true)
            {
                index++
                result[count++] = decode(key, prepare(blob.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < blob.length)
                {
                    chunkLength = blob[index].code
                }
                else if (lastBlob)
                {
                    return result
                }
                else
                {
                    blob = ""
                    key = 76
                    chunkLength = 15
                    index = -1
                    lastBlob = true
                }
            }
        }

        // Only one-character chunks get this extra XOR before decode runs.
        private fun prepare(chunk: String): CharArray
        {
            val chars = chunk.toCharArray()
            if (chars.size < 2)
            {
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            return chars
        }

        // Each character is XORed with key xor a mask chosen by its index modulo 7, and the
        // resulting string is interned.
        private fun decode(key: Int, chars: CharArray): String
        {
            for (i in chars.indices)
            {
                val mask = when (i % 7)
                {
                    0 -> 127
                    1 -> 114
                    2 -> 31
                    3 -> 37
                    4 -> 21
                    5 -> 1
                    else -> 75
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
