/*
 * Fills an item's settings model with its grouping data whenever the channel listener asks for an
 * update. updateModel asks ItemGrouper for the item's built name, its key and the keys of every
 * other item, and pairs them with the manager's optional value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ItemModelData
import com.jetbrains.toolbox.model.SettingsModel

class ItemModelBinder(
  private val settings: SettingsManager,
  private val grouper: ItemGrouper
) : ChannelListener {
  /**
   * No preparation is done; all data is set in updateModel.
   */
  override suspend fun prepareModel(item: ToolboxItem, model: SettingsModel) {}

  override fun updateModel(item: ToolboxItem, model: SettingsModel) {
    // Read once so isFilled and settings describe the same value.
    val value = settings.optionalValue

    // canExploreToItem checks only two of buildName's conditions, so it can be true while key is
    // null when the icon prefix is missing; concOthers runs getKey over every other model item on
    // each update.
    model.setItemData(
      ItemModelData(
        canExploreToItem = (item.isNotDetected && item.baseItem.icon != null),
        isFilled = value != null,
        settings = value,
        key = grouper.buildName(item),
        concInstall = grouper.getKey(item),
        concOthers = (grouper.groupByName(item).keys.toList())
      )
    )
  }

  companion object {
    private val strings : Array<String> = run {
      fun decodeString(key: Int, data: CharArray): String {
        for (i in data.indices) {
          val k = when (i % 7) {
            0 -> 56
            1 -> 86
            2 -> 61
            3 -> 26
            4 -> 11
            5 -> 10
            else -> 42
          }
          data[i] = (data[i].code xor (key xor k)).toChar()
        }
        return String(data).intern()
      }

      fun toXorChars(e: String): CharArray {
        val result = e.toCharArray()
        if (e.length < 2) {
          result[0] = (result[0].code xor 42).toChar()
        }
        return result
      }

      val strings = Array(4) { "" }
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

      decodeBlock("", 5, 35)
      decodeBlock("", 4, 48)

      strings
    }
  }
}
