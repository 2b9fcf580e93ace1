/*
 * Builds local feed entries for detected Visual Studio installs and reads their parts back.
 * makeVisualStudioFeedItem stores an optional experimental hive after a marker in the package
 * arguments and in the channel id built by getChannel. getHive and getInstanceId later recover
 * those pieces from a LocalFeedItem, so all three must keep the same layout. Every fixed text
 * comes from the strings table, which is filled once when the companion is initialised.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteOs
import java.io.File

internal class VisualStudio {
  companion object {
    private val VS_APP_TYPE = decodeTypeString(7, prepareTypeChars(""))

    // String table kept obfuscated; unpacked from length-prefixed chunks on class initialisation.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      val table = arrayOfNulls<String>(23)
      // count is shared by both unpack calls, so the strings from the second blob follow those
      // from the first in table.
      var count = 0
      // Each chunk after the first is preceded by one char whose code is that chunk's length.
      // index starts at -1 so the first increment lands on 0, and each later increment steps over
      // the length char. With firstLength 13, for example, chars 0..12 are read, the length comes
      // from char 13, and the next chunk starts at 14.
      fun unpack(blob: String, firstLength: Int, key: Int) {
        var chunkLength = firstLength
        var index = -1
        while (true) {
          index++
          table[count++] = decodeString(key, prepareChars(blob.substring(index, index + chunkLength)))
          index += chunkLength
          if (index >= blob.length) return
          chunkLength = blob[index].code
        }
      }
      unpack("", 13, 6)
      unpack("", 29, 22)
      table as Array<String>
    }

    fun makeVisualStudioFeedItem(devenvExePath: File,
                                 version: String,
                                 hive: String,
                                 instanceId: String?,
                                 presentableVersion: String): LocalFeedItem {
      // With a hive, the hive is wrapped between two table strings and appended to both the
      // description and the warning. Without one, both stay plain.
      val experimentalHiveString = if (hive.isEmpty()) "" else strings[6] + hive + strings[4]
      // The hive follows a marker here so getHive can find it again from the stored package.
      val otherBuildVersionIds = if (hive.isEmpty()) emptyList() else listOf(strings[22], hive);

      val detected = RemoteFeedItem(
        applicationType = applicationTypeForVersion(version),
        build = presentableVersion,
        description = "$presentableVersion$experimentalHiveString",
        iconUrl = getIconUrlFromExe(devenvExePath),
        localStatus = strings[21],
        `package` = ApplicationPackage(RemoteOs.Windows, ApplicationPackageType.Copy, "", 0L, devenvExePath = strings[11], arguments = otherBuildVersionIds),
        version = version,
        buildNumber = version,
        quality = ApplicationQuality.default,
        majorVersion = ApplicationMajorVersion.MAX
      )

      // Without a hive, the warning is a prefix plus the full presentable version. With one, the
      // version is shortened by a replacement and the hive text is appended.
      val vsExpModeWarning = if (experimentalHiveString.isEmpty())
        strings[12] + presentableVersion
      else {
        val shortVersion = presentableVersion.replace(strings[0], strings[16])
        strings[10] + shortVersion + experimentalHiveString
      };

      // The install folder is the exe's parent directory, and the channel combines the hive with
      // the instance id.
      return LocalFeedItem.detectedApplication(detected, devenvExePath.parent, getChannel(hive, instanceId), null, vsExpModeWarning)
    }

    private fun applicationTypeForVersion(vsVersion:String) = strings[9] + vsVersion
    /**
     * Only the prefix is compared, so whatever follows it, such as a version, is ignored.
     */
    fun isVisualStudioApplicationType(applicationType: String) = applicationType.startsWith(strings[3]);

    /**
     * Reverses getChannel: the channel id was instanceId + hive, so removing the hive suffix
     * leaves the instance id. For example, channel "abcExp" with hive "Exp" gives "abc". A channel
     * equal to the hive alone, or to a fixed table entry, yields null.
     */
    fun getInstanceId(feedItem: LocalFeedItem): String? {
      val hive = getHive(feedItem)
      if (feedItem.channel.channelId == hive || feedItem.channel.channelId == strings[20]) {
        return null
      }
      else {
        return feedItem.channel.channelId.removeSuffix(hive)
      }
    }

    fun getHive(feedItem: LocalFeedItem): String {
      val otherBuildVersionIds = feedItem.feedItem.`package`.arguments
      val vsHiveIndex = otherBuildVersionIds.indexOf(strings[7])
      // The size check stops a trailing marker, so index + 1 is always in range. No marker, a
      // last-position marker or empty arguments all give "".
      return if (vsHiveIndex != -1 && vsHiveIndex < otherBuildVersionIds.size - 1) otherBuildVersionIds[vsHiveIndex + 1] else ""
    }

    fun getChannel(hive: String, instanceId: String?): LocalChannel {
      // An instance id takes precedence and is prefixed to the hive. With no instance id, an empty
      // hive gives a fixed table id, and otherwise the hive alone is used.
      val channelId = if (instanceId != null) instanceId + hive else if (hive.isEmpty()) strings[19] else hive
      return LocalChannel(true, File(""), applicationType = strings[3], channelId = channelId, false)
    }

    /**
     * Only one-character inputs get an extra XOR with 0x6f before decodeString runs.
     */
    private fun prepareChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6f).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with key xor a mask chosen by its position modulo 7. For example, key 6
     * at position 0 uses 6 xor 69 = 67. Interning lets equal results share one instance.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 69
          1 -> 116
          2 -> 68
          3 -> 34
          4 -> 124
          5 -> 46
          else -> 111
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

    /**
     * Uses the same scheme as prepareChars and decodeString, with its own constants, and serves
     * only VS_APP_TYPE.
     */
    private fun prepareTypeChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x15).toChar()
      }
      return chars
    }

    private fun decodeTypeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 28
          1 -> 66
          2 -> 34
          3 -> 55
          4 -> 65
          5 -> 88
          else -> 21
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
