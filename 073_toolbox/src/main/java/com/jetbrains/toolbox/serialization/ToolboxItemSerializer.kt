/*
 * Converts ToolboxItem to and from an encoder structure under a descriptor with three optional
 * elements. serialize opens a structure, lets ToolboxItem.write emit the elements and closes it.
 * deserialize reads the elements either in sequence or by index in any order, then builds the item
 * and turns an unread name into an empty string. The descriptor's names come from the private
 * string table, which must be initialized first, as the property order here ensures.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.a.nullable
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.BooleanSerializer
import c.b.d.GU
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

object ToolboxItemSerializer : GeneratedSerializer<ToolboxItem> {

  // String table: two blocks of length-prefixed pieces, each piece XOR-masked with its block key
  @Suppress("UNCHECKED_CAST")
  private val strings: Array<String> = run {
    val table = arrayOfNulls<String>(7)
    val count = decodeBlock("", 7, 77, table, 0)
    decodeBlock("", 6, 59, table, count)
    table as Array<String>
  }

  /**
   * Elements are added as optional in the order that fixes indices 0, 1 and 2, so a missing
   * element is allowed on decode.
   */
  override val descriptor: SerialDescriptor = run {
    val descr = PluginGeneratedSerialDescriptor(strings[3], this, 3)
    descr.addElement(strings[1], true)
    descr.addElement(strings[5], true)
    descr.addElement(strings[4], true)
    descr
  }

  /**
   * Serializers are listed by element index (boolean, string, then a nullable AppChannelInfo),
   * matching the descriptor.
   */
  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf<KSerializer<*>>(BooleanSerializer, StringSerializer, AppChannelInfoSerializer.nullable)
  }

  override fun typeParametersSerializers(): Array<KSerializer<*>> {
    return GU.a(this)
  }

  override fun serialize(encoder: Encoder, value: ToolboxItem) {
    val serialDesc = descriptor
    val output = encoder.beginStructure(serialDesc)
    ToolboxItem.write(value, output, serialDesc)
    output.endStructure(serialDesc)
  }

  override fun deserialize(decoder: Decoder): ToolboxItem {
    val serialDesc = descriptor
    var localVarField1 = false
    var localVarField2: String? = null
    var localVarField3: AppChannelInfo? = null
    val input = decoder.beginStructure(serialDesc)
    // In sequential mode all three elements are read once in index order and the loop is skipped;
    // otherwise the elements arrive by index.
    var loop = !input.decodeSequentially()
    if (!loop) {
      localVarField1 = input.decodeBooleanElement(serialDesc, 0)
      localVarField2 = input.decodeStringElement(serialDesc, 1)
      localVarField3 = input.decodeNullableSerializableElement(serialDesc, 2, AppChannelInfoSerializer)
    }

    while (loop) {
      // -1 ends the loop, and any index outside 0..2 throws UnknownFieldException.
      val idx = input.decodeElementIndex(serialDesc)
      when(idx) {
        -1 -> {
          loop = false
        }
        0 -> {
          localVarField1 = input.decodeBooleanElement(serialDesc, 0)
        }
        1 -> {
          localVarField2 = input.decodeStringElement(serialDesc, 1)
        }
        2 -> {
          // The value read so far is passed in as the previous value for this element.
          localVarField3 = input.decodeNullableSerializableElement(serialDesc, 2, AppChannelInfoSerializer, localVarField3)
        }
        else -> throw UnknownFieldException(idx)
      }
    }
    input.endStructure(serialDesc)
    // Any element that was never read keeps its initial local (false, null name turned into "",
    // and null item), matching the constructor defaults.
    return ToolboxItem(localVarField1, localVarField2 ?: "", localVarField3)
  }

  /**
   * Decodes the first piece at firstLength, then each following piece at the length given by its
   * leading char, and returns the next free slot.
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
   * Each char is XORed with the key and a position mask cycling every 7 chars, with one extra XOR
   * for a single-char piece.
   */
  private fun decode(key: Int, piece: String): String {
    val chars: CharArray = piece.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x71).toChar()
    }
    for (idx in chars.indices) {
      val mask = when (idx % 7) {
        0 -> 33
        1 -> 49
        2 -> 2
        3 -> 100
        4 -> 25
        5 -> 109
        else -> 113
      }
      chars[idx] = (chars[idx].code xor (key xor mask)).toChar()
    }
    return chars.concatToString().intern()
  }
}
