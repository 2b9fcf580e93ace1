/*
 * Derives a grouping key for a toolbox item, preferring the directory name in its stored channel
 * settings and otherwise building one from its icon prefix and channel id. groupByName applies
 * getKey to every other item in the app model and collects items that share a key. The companion
 * builds the string table the key logic uses.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings

class ItemGrouper(
  private val settings: AppContext,
  private val locator: SettingsStorage
) {
  /**
   * Returns null when no channel settings are stored for the item, even if buildName could produce
   * a name.
   */
  fun getKey(item: ToolboxItem): String? {
    val channelSettings = locator.loadSettings(item)

    if (null != channelSettings) {
      val name = readName(channelSettings) ?: buildName(item) ?: return null
      // With Settings.instance.isEnabled the first table string is appended, so keys differ
      // between the two modes.
      return if (Settings.instance.isEnabled) name + strings[0] else name
    }

    return null
  }

  private fun readName(channelSettings: ChannelSettings): String? {
    // A missing directory name is checked as an empty string, so only a name passing the file-name
    // check is returned.
    val name = channelSettings.dirName ?: ""
    return if (FileUtils.isValidFileName(name)) name else null
  }

  fun buildName(item: ToolboxItem): String? {
    val notDetected = item.isNotDetected
    // Only undetected items whose icon has a prefix get a built name; every other path returns
    // null.
    if (!notDetected) return null

    val baseItem = item.baseItem
    val icon = baseItem.icon
    if (icon != null) {
      val channelId = item.channelId
      // Drops a three-character channel prefix before appending the channel to the name
      val suffix =
        when {
          channelId == strings[3] ->
            ""
          // For example, a seven-character id with that start keeps its last four characters.
          channelId.startsWith(strings[4]) ->
            channelId.substring(3)
          else ->
            channelId
        }

      val prefix = icon.prefix
      return if (prefix != null) {
        prefix + suffix
      } else null
    }
    return null
  }

  fun groupByName(
    skipItem: ToolboxItem
  ): MutableMap<String, List<ToolboxItem>> {
    val descriptors = Message.descriptors
    val map = LinkedHashMap<String, List<ToolboxItem>>()

    for (state in settings.model.itemStates) {
      val item = state.currentItem

      // Items at skipItem's install path are left out, so the result groups only the other items.
      if (!item.hasSameInstallPath(skipItem)) {
        val name = getKey(item)
        if (name != null) {
          // ItemMerger appends the item to the list already stored under the key, or starts a
          // one-item list.
          map.compute(name, ItemMerger(item))
        }
      }
      @Suppress("KotlinConstantConditions")
      if (descriptors != null) break
    }
    return map
  }

  companion object {
    private val strings : Array<String> = run {
      fun decodeString(key: Int, data: CharArray): String {
        for (i in data.indices) {
          val k = when (i % 7) {
            0 -> 67
            1 -> 114
            2 -> 34
            3 -> 86
            4 -> 109
            5 -> 52
            else -> 44
          }
          data[i] = (data[i].code xor (key xor k)).toChar()
        }
        return String(data).intern()
      }

      fun toXorChars(e: String): CharArray {
        val result = e.toCharArray()
        if (e.length < 2) {
          result[0] = (result[0].code xor 44).toChar()
        }
        return result
      }

      val strings = Array(10) { "" }
      var index = 0

      // Each chunk after the first is preceded by a character holding its length
      fun decodeBlock(blob: String, firstLength: Int, key: Int) {
        var length = firstLength
        var offset = -1
        do {
          offset++
          strings[index++] = decodeString(key, toXorChars(blob.substring(offset, offset + length)))
          offset += length
          if (offset >= blob.length)
            break
          length = blob[offset].code
        } while (true)
      }

      decodeBlock("", 4, 26)
      decodeBlock("", '0'.code, 121)

      strings
    }
  }
}
