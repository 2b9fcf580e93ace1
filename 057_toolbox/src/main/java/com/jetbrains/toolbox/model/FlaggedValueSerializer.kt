/*
 * Converts FlaggedValue to and from kotlinx.serialization formats as a structure of two optional
 * elements: a Boolean at index 0 and a String at index 1. Writing is delegated to
 * FlaggedValue.writeSelf between beginStructure and endStructure. Reading collects both values
 * plus a bitmask of which indices arrived and passes all three to FlaggedValue's four-argument
 * constructor. Serial and element names come from a private table that decodeStrings builds once.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(level=DeprecationLevel.HIDDEN, message="This synthesized declaration should not be used directly", replaceWith=ReplaceWith(imports=[], expression=""))
public object FlaggedValueSerializer : GeneratedSerializer<FlaggedValue> {
  private val strings: Array<String> = decodeStrings()

  /**
   * Elements are added in index order, so index 0 takes the name in strings[1] and index 1 takes
   * the name in strings[0]. Both are marked optional.
   */
  public override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[3],
      this, 2).apply {
    addElement(strings[1], true)
    addElement(strings[0], true)
  }

  /**
   * The order must match the descriptor: BooleanSerializer for index 0 and StringSerializer for
   * index 1.
   */
  public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(BooleanSerializer,
      StringSerializer)

  public override fun typeParametersSerializers(): Array<KSerializer<*>> =
      super.typeParametersSerializers()

  public override fun serialize(encoder: Encoder, value: FlaggedValue): Unit {
    val b = descriptor
    val hd = encoder.beginStructure(b)
    FlaggedValue.writeSelf(value, hd, b)
    hd.endStructure(b)
  }

  public override fun deserialize(decoder: Decoder): FlaggedValue {
    var i: Int = 0
    val b: SerialDescriptor
    var z: Boolean = false
    // Stays null when index 1 never arrives, and the mask that is passed along then has bit 1
    // clear.
    var s0: String? = null
    b = descriptor
    val ha: CompositeDecoder = decoder.beginStructure(b)
    // Sequential mode reads both elements in index order and sets every mask bit, which marks both
    // as present.
    if (ha.decodeSequentially()) {
      z = ha.decodeBooleanElement(b, 0)
      s0 = ha.decodeStringElement(b, 1)
      i = Integer.MAX_VALUE
    } else {
      l@while (true) {
        // Bit 0 records the Boolean and bit 1 records the String. If only the String arrives, i
        // ends as 2, z stays false and s0 holds the decoded text. Any other index throws
        // UnknownFieldException.
        when (val index = ha.decodeElementIndex(b)) {
          CompositeDecoder.DECODE_DONE -> break@l
          0 -> {
            z = ha.decodeBooleanElement(b, 0)
            i = i or 1
          }
          1 -> {
            s0 = ha.decodeStringElement(b, 1)
            i = i or 2
          }
          else -> {
            throw UnknownFieldException(index)
          }
        }
      }
    }
    ha.endStructure(b)
    return FlaggedValue(i, z, s0, null)
  }

  // Unpacks the two length-prefixed string blocks into the string table.
  private fun decodeStrings(): Array<String> {
    // Fills six slots. The first block is 7 chars, each following length comes from the char after
    // the previous block, and the second pass starts again at length 7 with key 0x35.
    val result: Array<String?> = arrayOfNulls(6)
    var j: Int = 0
    var string: String = ""
    var maxlen: Int = string.length
    var block: Int = 7
    var i: Int = -1
    var key: Int = 0x40
    var second: Boolean = false
    l@while (true) {
      val value: String = xorChars(string.substring(++i, block + i), key)
      result[j++] = value
      i += block
      if (i < maxlen) {
        block = string[i].code
        continue@l
      }
      if (second) {
        break@l
      }
      second = true
      string = ""
      maxlen = string.length
      block = 7
      i = -1
      key = 0x35
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }

  /**
   * XORs each char with c0 and a position-modulo-7 mask, then interns the string so that repeated
   * table entries share one instance.
   */
  private fun xorChars(string: String, c0: Int): String {
    val chars: CharArray = string.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 16).toChar()
    }
    var j: Int = 0
    l@while (true) {
      if (chars.size <= j) {
        break
      }
      val key: Char = chars[j]
      val mask: Int
      when (j % 7) {
        0 -> {
          mask = 70
        }
        1 -> {
          mask = 65
        }
        2 -> {
          mask = 121
        }
        3 -> {
          mask = 43
        }
        4 -> {
          mask = 115
        }
        5 -> {
          mask = 91
        }
        else -> {
          mask = 16
        }
      }
      chars[j] = (key.code xor (c0 xor mask)).toChar()
      j++
    }
    return String(chars).intern()
  }
}
