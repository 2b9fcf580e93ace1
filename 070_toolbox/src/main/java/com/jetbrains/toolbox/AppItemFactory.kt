package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PluginDescriptor
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.util.Comparator

class AppItemFactory {
  /**
   * Get the [Comparator] used to order AppItems
   */
  val comparator: Comparator<AppItem>
    get() = ItemComparator

  /**
   * Create a detected [AppItem] from a JSON item.
   * @param baseItem JSON item to decode into a [PluginDescriptor]
   * @param installPath Path to the plugin's installation
   * @param channel [ChannelKey] whose item this is
   * @param windowsUninstallerFile Path to the Windows uninstaller
   */
  fun fromJsonItem(
    baseItem: JsonObject,
    installPath: String,
    channel: ChannelKey,
    windowsUninstallerFile: String?
  ): AppItem {
    return decodeItem(baseItem, installPath, installPath, channel, windowsUninstallerFile, true)
  }

  /**
   * Create a detected [AppItem] from a [PluginDescriptor]
   * @param baseItem Corresponding [PluginDescriptor]
   * @param installPath Path to the plugin's installation
   * @param channel [ChannelKey] whose item this is
   * @param windowsUninstallerFile Path to the Windows uninstaller
   * @param title Title of the item
   */
  fun createItem(
    baseItem: PluginDescriptor,
    installPath: String,
    channel: ChannelKey,
    windowsUninstallerFile: String?,
    title: String
  ): AppItem {
    return buildItem(baseItem, installPath, installPath, channel, windowsUninstallerFile, true, title)
  }

  /**
   * Create an [AppItem] from a JSON item and a separate path to the item's file.
   * @param baseItem JSON item to decode into a [PluginDescriptor]
   * @param installPath Path to the plugin's installation
   * @param appPath Path to the item's file
   * @param channel [ChannelKey] whose item this is
   */
  fun fromJsonWithAppPath(
    baseItem: JsonObject,
    installPath: String,
    appPath: String,
    channel: ChannelKey
  ): AppItem {
    return decodeItem(baseItem, installPath, appPath, channel, null, false)
  }

  /**
   * Create an [AppItem] from a [PluginDescriptor] and a separate path to the item's file.
   * @param baseItem Corresponding [PluginDescriptor]
   * @param installPath Path to the plugin's installation
   * @param appPath Path to the item's file
   * @param channel [ChannelKey] whose item this is
   */
  fun createWithAppPath(
    baseItem: PluginDescriptor,
    installPath: String,
    appPath: String,
    channel: ChannelKey
  ): AppItem {
    return buildItem(baseItem, installPath, appPath, channel, null, false, "")
  }

  /**
   * Get the executable file for a channel from its directory
   */
  fun getExecutable(installDir: String): File {
    return File(installDir, strings[4])
  }

  /**
   * Get the uninstaller file for a channel from its directory
   */
  fun getUninstaller(installDir: File): File {
    return File(installDir, strings[11])
  }

  private fun decodeItem(
    baseItem: JsonObject,
    installPath: String,
    appPath: String,
    channel: ChannelKey,
    windowsUninstallerFile: String?,
    isDetected: Boolean
  ): AppItem {
    return buildItem(
      json.decodeFromJsonElement(PluginDescriptor.serializer(), baseItem),
      installPath,
      appPath,
      channel,
      windowsUninstallerFile,
      isDetected,
      ""
    )
  }

  private fun buildItem(
    baseItem: PluginDescriptor,
    installPath: String,
    appPath: String,
    channel: ChannelKey,
    windowsUninstallerFile: String?,
    isDetected: Boolean,
    title: String
  ): AppItem {
    return AppItem(
      baseItem,
      channel,
      if (File(installPath).exists()) File(installPath).path else installPath,
      if (File(appPath).exists()) File(appPath).path else appPath,
      isDetected,
      windowsUninstallerFile,
      title = title
    )
  }

  private companion object {
    private val strings: Array<String?> = decodeStrings()

    /**
     * Unpacks the masked string table: two packed segments, each a run of chunks
     * where every chunk after the first is preceded by a char holding its length
     */
    private fun decodeStrings(): Array<String?> {
      val out = arrayOfNulls<String>(15)
      val count = decodeSegment("", 7, 61, out, 0)
      decodeSegment("", 5, 127, out, count)
      return out
    }

    private fun decodeSegment(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = -1
      while (true) {
        pos++
        out[count++] = unmask(key, flipSingle(packed.substring(pos, pos + length)))
        pos += length
        if (pos >= packed.length) return count
        length = packed[pos].code
      }
    }

    private fun flipSingle(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x51).toChar()
      }
      return cs
    }

    private fun unmask(key: Int, cs: CharArray): String {
      for (i in cs.indices) {
        val mask = when (i % 7) {
          0 -> 95
          1 -> 92
          2 -> 11
          3 -> 90
          4 -> 64
          5 -> 74
          else -> 81
        }
        cs[i] = (cs[i].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}
