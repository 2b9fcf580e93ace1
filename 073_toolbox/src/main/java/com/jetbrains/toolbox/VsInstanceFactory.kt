/*
 * Assembles installed-item records for an executable found on disk and reads values back from such
 * records. addMaintenanceInfo builds a Windows copy-type DesktopEntry and an AppManifest, then
 * passes them to InstalledItem.factory along with the executable's parent directory, a
 * ChannelDescriptor from createInstance and a computed title. extractVersionTag and
 * getSuccessorItem inspect an existing item's channel id and mime-type list. All text constants
 * come from the companion's table, which is decoded once when the class initializes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.DesktopEntry
import com.jetbrains.toolbox.serialization.OperatingSystem
import com.jetbrains.toolbox.serialization.PackageType
import com.jetbrains.toolbox.serialization.QualityFilter
import com.jetbrains.toolbox.serialization.Rank

import java.io.File

class VsInstanceFactory {

    /**
     * If the successor value is empty and the id differs from strings[1], removeSuffix leaves the
     * id unchanged and it is returned as is.
     */
    fun extractVersionTag(feedItem: InstalledItem): String? {
        val successorItem = getSuccessorItem(feedItem)

        if (feedItem.channel.channelId != successorItem && feedItem.channel.channelId != strings[1]) {
            return feedItem.channel.channelId.removeSuffix(successorItem)
        }

        return null
    }

    fun getSuccessorItem(feedItem: InstalledItem): String {
        val mimeTypes = feedItem.settings.packageInfo.mimeTypes
        val index = mimeTypes.indexOf(strings[5])

        // The value returned is the entry right after the marker; with the marker ["m", "x"] gives
        // "x", while a missing marker or a marker in last place gives "".
        return if (index != -1 && index < mimeTypes.size - 1) {
            mimeTypes[index + 1]
        } else {
            ""
        }
    }

    fun isSupportedApplicationType(applicationType: String): Boolean {
        // The comparison is case-sensitive, against the same type string that createInstance puts
        // into every descriptor.
        return applicationType.equals(strings[10], ignoreCase = false)
    }

    private fun buildVersionKey(vsVersion: String): String = buildString {
        append(strings[9])
        append(vsVersion)
    }

    fun createInstance(hive: String, instanceId: String?): ChannelDescriptor {
        // Precedence: instanceId plus hive when an instanceId is given, even if hive is empty;
        // otherwise a non-empty hive; otherwise strings[4]. For example, instanceId "a" and hive
        // "b" give "ab".
        val id = if (instanceId != null) "$instanceId$hive" else hive.takeIf { it.isNotEmpty() } ?: strings[4]

        return ChannelDescriptor(true, File(""), strings[10], id, false)
    }

    fun addMaintenanceInfo(
        devenvExePath: File,
        version: String,
        hive: String,
        instanceId: String?,
        presentableVersion: String
    ): InstalledItem {
        // An empty hive yields no suffix and no mime types; otherwise the hive is wrapped between
        // strings[8] and strings[13] and recorded after strings[12].
        val hiveSuffix = if (hive.isEmpty()) "" else strings[8] + hive + strings[13]

        val mimeTypes = if (hive.isEmpty()) emptyList<String>() else listOf(strings[12], hive)

        // The build version is strings[9] followed by the raw version.
        val startVersionHolder: String = buildVersionKey(version)

        val versionHolder = presentableVersion + hiveSuffix

        val exeSignature: String = FileUtils.getExecutableSignature(devenvExePath)

        val desktopEntry = DesktopEntry(
            OperatingSystem.Windows, PackageType.Copy, "", 0L,
            command = strings[19], mimeTypes = mimeTypes
        )

        val rank = Rank.default()

        val appModule = AppManifest(
            buildVersion = startVersionHolder,
            changelog = presentableVersion,
            presentableVersion = versionHolder,
            signature = exeSignature,
            productCode = strings[21],
            versionCode = version,
            qualityFilter = QualityFilter.default(),
            buildNumber = version,
            rank = rank, _desktopEntry = desktopEntry
        )

        // The title without a hive is strings[6] plus presentableVersion; with a hive it is
        // strings[14], presentableVersion with strings[0] replaced by strings[7], then the hive
        // suffix.
        val smth =
            if (
                hiveSuffix.isEmpty()
            ) strings[6] + presentableVersion else strings[14] + presentableVersion.replace(strings[0], strings[7]) + hiveSuffix

        // devenvExePath.parent is null when the path has no parent component.
        return InstalledItem.factory.createItemWithTitle(
            appModule,
            devenvExePath.parent,
            createInstance(hive, instanceId),
            null,
            smth
        )
    }

    private companion object {

        // Strings are stored encoded in two parts and decoded once on class initialization.
        val strings: Array<String> = run {
            // The 23 slots are filled over two passes: the first uses key 51 and a first chunk
            // length of 13, and the second uses key 15 and a first chunk length of 29.
            val result = Array(23) { "" }
            var count = 0
            var encoded = ""
            var chunkLength = '\r'.code
            var key = 51
            var offset = -1
            var secondPart = false
            while (true) {
                offset++
                result[count++] = decode(key, toKeyedChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < encoded.length) {
                    chunkLength = encoded[offset].code
                } else if (!secondPart) {
                    secondPart = true
                    encoded = ""
                    chunkLength = '\u001d'.code
                    key = 15
                    offset = -1
                } else {
                    break
                }
            }
            result
        }

        fun toKeyedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks get an extra XOR with 0x1e before decoding.
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            return chars
        }

        fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // For example, index 3 gives mask 62, and with key 51 each such character is
                // XOR-ed with 51 xor 62 = 13.
                val mask = when (index % 7) {
                    0 -> 12
                    1 -> 20
                    2 -> 62
                    3 -> 62
                    4 -> 82
                    5 -> 21
                    else -> 30
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
