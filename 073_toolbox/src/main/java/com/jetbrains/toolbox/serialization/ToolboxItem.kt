/*
 * Describes an entry with an enabled flag, a name and an optional AppChannelInfo serialized as
 * default_open_item, along with the static write routine that its serializer calls. write visits
 * elements 0, 1 and 2 in order and encodes each value that differs from its constructor default. A
 * value still at its default is written only when the encoder asks for defaults. The companion's
 * string table is decoded once and used by toString, while equals and hashCode both cover all
 * three fields.
 */
package com.jetbrains.toolbox.serialization

import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder

@Serializable
class ToolboxItem constructor(
  val enabled: Boolean = false,
  val name: String = "",
  @SerialName("default_open_item")
  var defaultOpenItem: AppChannelInfo? = null
) {
  companion object {
    // String table: two blocks of length-prefixed pieces, each piece XOR-masked with its block key
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      // Seven slots: the first block fills from 0 and the second continues at the count the first
      // returns.
      val table = arrayOfNulls<String>(7)
      val count = decodeBlock("", 25, 50, table, 0)
      decodeBlock("", 6, 123, table, count)
      table as Array<String>
    }

    @JvmField
    val Companion = ToolboxItemCompanion()


    /**
     * Runs between beginStructure and endStructure in ToolboxItemSerializer.serialize, and its
     * element indices must match the order in which the descriptor adds elements.
     */
    @JvmStatic
    fun write(self: ToolboxItem, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      // The default for enabled is false, so a disabled item writes index 0 only when the encoder
      // wants defaults.
      if (self.enabled) {
        output.encodeBooleanElement(serialDesc, 0, self.enabled)
      } else {
        val shouldEncodeElementDefault:Boolean = output.shouldEncodeElementDefault(serialDesc, 0)
        if (shouldEncodeElementDefault) {
          output.encodeBooleanElement(serialDesc, 0, self.enabled)
        }
      }
      var shouldEncodeElementDefault = false

      if (self.name != "") {
        output.encodeStringElement(serialDesc, 1, self.name)
      } else {
        shouldEncodeElementDefault = output.shouldEncodeElementDefault(serialDesc, 1)
        if (shouldEncodeElementDefault) {
          output.encodeStringElement(serialDesc, 1, self.name)
        }
      }

      // Null is the default for the item; a non-null item is always written through
      // AppChannelInfoSerializer.
      if (self.defaultOpenItem != null) {
        output.encodeNullableSerializableElement(serialDesc, 2, AppChannelInfoSerializer, self.defaultOpenItem)
      } else {
        shouldEncodeElementDefault = output.shouldEncodeElementDefault(serialDesc, 2)
        if (shouldEncodeElementDefault) {
          output.encodeNullableSerializableElement(serialDesc, 2, AppChannelInfoSerializer, self.defaultOpenItem)
        }
      }
    }

    /**
     * Splits the block into length-prefixed pieces after a first piece of firstLength and returns
     * the next free slot.
     */
    private fun decodeBlock(block: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var index = start
      var offset = 0
      var length = firstLength
      while (true) {
        out[index++] = decode(key, block.substring(offset, offset + length))
        offset += length
        if (offset >= block.length) {
          return index
        }
        length = block[offset].code
        offset++
      }
    }

    /**
     * Masks repeat every 7 chars and are combined with the key; a single-char piece is XORed once
     * more beforehand.
     */
    private fun decode(key: Int, piece: String): String {
      val chars: CharArray = piece.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4b).toChar()
      }
      for (idx in chars.indices) {
        val mask = when (idx % 7) {
          0 -> 99
          1 -> 117
          2 -> 31
          3 -> 40
          4 -> 74
          5 -> 56
          else -> 75
        }
        chars[idx] = (chars[idx].code xor (key xor mask)).toChar()
      }
      return chars.concatToString().intern()
    }

  }

  /**
   * Joins table pieces with the field values; a null defaultOpenItem is appended as the text null.
   */
  override fun toString(): String = buildString {
    append(strings[0])
    append(enabled)
    append(strings[3])
    append(name)
    append(strings[2])
    append(defaultOpenItem)
    append("")
  }

  /**
   * Folds the fields with multiplier 31, counting enabled as 1 or 0; for example, enabled true,
   * empty name and null item give (1*31 + 0)*31 + 0 = 961.
   */
  override fun hashCode(): Int = (((if (enabled) 1 else 0) * 31 + name.hashCode()) * 31 + defaultOpenItem.hashCode())

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ToolboxItem) return false
    return enabled == other.enabled && name == other.name && defaultOpenItem == other.defaultOpenItem
  }

}
