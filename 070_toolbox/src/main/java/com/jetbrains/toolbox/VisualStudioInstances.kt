/*
 * Builds installed-item records for instances found through an executable path and reads instance
 * details back out of such records. createFeedItem assembles a descriptor with Windows copy
 * packaging, an executable fingerprint and InstallationInfo from createInstance, then hands it to
 * the InstalledItem factory. getInstanceId and extractVersionSuffix recover values from a record's
 * launch arguments and channel path. All fixed text comes from a string table that the companion
 * object decodes once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AccountState
import com.jetbrains.toolbox.model.Header
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.PackageType
import com.jetbrains.toolbox.model.PluginDescriptor
import com.jetbrains.toolbox.model.ProductOrder

import java.io.File

class VisualStudioInstances private constructor() {

    fun createFeedItem(devenvExePath: File, version: String, hive: String, instanceId: String?, presentableVersion: String): InstalledItem {
        // A non-empty hive adds a suffix wrapped in two table strings and also becomes a launch
        // argument after a fixed flag. An empty hive gives no suffix and no arguments.
        val suffix = if (hive.isEmpty()) "" else VisualStudioInstances.pairs[6] + hive + VisualStudioInstances.pairs[0]
        val flavors = if (hive.length > 0) listOf(VisualStudioInstances.pairs[3], hive) else listOf()
        // The build is the version with a fixed table prefix, the same prefix that
        // isVisualStudioType tests for.
        val build = prefixVersion(version)
        val title = presentableVersion + suffix
        val execInfo = FileUtil.getExecutableFingerprint(devenvExePath)
        val notes = VisualStudioInstances.pairs[4]
        val product = AccountState(OperatingSystem.Windows, PackageType.Copy, "", 0L,
            launcher = VisualStudioInstances.pairs[7], arguments = flavors)
        val api = Header.empty()

        // The channel name takes one of two forms. Without a hive it is a fixed prefix plus the
        // presentable version. With a hive it is another prefix, the presentable version with one
        // table substring replaced, and then the suffix.
        return InstalledItem.FACTORY.createItem(
            itemData = PluginDescriptor(build, presentableVersion, title = title,
            fingerprint = execInfo, notes = notes, version = version, order = ProductOrder.Companion.defaultOrder(),
            buildNumber = version, api = api, packaging = product),
            itemFolder = devenvExePath.parent,
            productInfo = createInstance(instanceId = instanceId, hive = hive),
            installLocation = null,
            channelName = if (suffix.isEmpty()) VisualStudioInstances.pairs[13] + presentableVersion else VisualStudioInstances.pairs[19] + presentableVersion.replace(VisualStudioInstances.pairs[14], VisualStudioInstances.pairs[20]) + suffix)
    }

    fun isVisualStudioType(applicationType: String): Boolean {
        return applicationType.startsWith(VisualStudioInstances.pairs[18])
    }

    fun extractVersionSuffix(feedItem: InstalledItem): String? {
        val instanceId = getInstanceId(feedItem)
        // The part of the channel path before the instance id is returned, and null is returned
        // when the path equals the id or a fixed table value. removeSuffix leaves the path
        // unchanged when it does not end with the id.
        return if (feedItem.channel.path != instanceId && feedItem.channel.path != VisualStudioInstances.pairs[17]) {
            val path = feedItem.channel.path
            path.removeSuffix(instanceId)
        } else null
    }

    fun getInstanceId(feedItem: InstalledItem): String {
        val arguments = feedItem.item.packaging.arguments
        // The id is the argument right after a fixed flag. If the flag is missing or comes last,
        // an empty string is returned instead of reading past the end, so [flag, "abc"] gives
        // "abc" and [flag] gives "".
        val idIndex = arguments.indexOf(VisualStudioInstances.pairs[9])
        return if (idIndex == -1 || idIndex >= arguments.size - 1) "" else arguments[idIndex + 1]
    }

    private fun prefixVersion(vsVersion: String): String {
        return VisualStudioInstances.pairs[18] + vsVersion
    }

    fun createInstance(hive: String, instanceId: String?): InstallationInfo {
        // The name is the instance id followed by the hive when an id is given, so "x1" with "Exp"
        // gives "x1Exp". Without an id, the name is the hive, or a fixed table value when the hive
        // is empty.
        val devenvExeFolder = instanceId?.let { it + hive } ?: run { if (hive.isEmpty()) VisualStudioInstances.pairs[12] else hive }
        return com.jetbrains.toolbox.InstallationInfo(
            isValid = true,
            rootFolder = File(""),
            instanceId = VisualStudioInstances.pairs[2],
            name = devenvExeFolder,
            isUnknown = false
        )
    }

    companion object {
        private val pairs: Array<out String>

        /**
         * The decoder matches the one in UpdateChecker but uses its own mask values and its own
         * extra XOR for one-char entries.
         */
        init {
            // Decodes the string table, stored in two parts with different seeds
            val decode = { seed: Int, s: String ->
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 114).toChar()
                }
                (String(chars.also { array: CharArray ->
                    for (index in array.indices) {
                        val mask = when (index % 7) {
                            0 -> 59
                            1 -> 29
                            2 -> 92
                            3 -> 86
                            4 -> 15
                            5 -> 62
                            else -> 114
                        }
                        array[index] = (array[index].code xor (seed xor mask)).toChar()
                    }
                })).intern()
            }
            val decoded = arrayOfNulls<String>(23)
            var arrayIndex = 0
            var encoded = ""
            var encodedLength = encoded.length
            var length = 6
            var seed = 58
            var secondPart = false
            var start = -1

            // Two encoded texts are read in turn, each with its own first length and seed. Later
            // entries take their length from the char just before them, and the 23 slots are
            // filled in order.
            while (true) {
                start++
                decoded[arrayIndex++] = decode(seed, encoded.substring(start, start + length))
                start += length
                if (start < encodedLength) {
                    length = encoded[start].code
                } else if (!secondPart) {
                    encoded = ""
                    encodedLength = encoded.length
                    length = 8
                    seed = 116
                    secondPart = true
                    start = -1
                } else break
            }
            @Suppress("UNCHECKED_CAST")
            val table = decoded as Array<String>
            pairs = table
        }
    }
}
