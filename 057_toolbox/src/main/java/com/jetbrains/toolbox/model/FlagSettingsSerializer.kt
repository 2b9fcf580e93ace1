/*
 * Converts FlagSettings to and from kotlinx.serialization formats as a structure with one optional
 * Boolean element at index 0. serialize opens the structure, lets FlagSettings.writeSelf decide
 * whether the element is written, and closes it. deserialize reads the element in sequential or
 * indexed mode, records in a bitmask whether it arrived, and passes both to the FlagSettings
 * bitmask constructor. The serial name and element name come from a private table that
 * decodeStrings builds once.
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

/**
 * The HIDDEN level blocks references from Kotlin source, but at runtime the object is an ordinary
 * GeneratedSerializer.
 */
@Deprecated(level=DeprecationLevel.HIDDEN, message="This synthesized declaration should not be used directly", replaceWith=ReplaceWith(imports=[], expression=""))
public object FlagSettingsSerializer : GeneratedSerializer<FlagSettings> {
  private val strings: Array<String> = decodeStrings()

  /**
   * Declares one element, marked optional by the true argument, so input that lacks it is
   * accepted.
   */
  public override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[3],
      this, 1).apply {
    addElement(strings[0], true)
  }

  /**
   * Returns the Boolean serializer for index 0, which matches the descriptor's only element.
   */
  public override fun childSerializers(): Array<KSerializer<*>> =
      arrayOf(BooleanSerializer)

  public override fun typeParametersSerializers(): Array<KSerializer<*>> =
      super.typeParametersSerializers()

  public override fun serialize(encoder: Encoder, value: FlagSettings): Unit {
    val b = descriptor
    val hd = encoder.beginStructure(b)
    FlagSettings.writeSelf(value, hd, b)
    hd.endStructure(b)
  }

  public override fun deserialize(decoder: Decoder): FlagSettings {
    var i: Int = 0
    var z: Boolean = false
    val b: SerialDescriptor
    b = descriptor
    val ha: CompositeDecoder = decoder.beginStructure(b)
    // In sequential mode the decoder supplies every element in index order. The single element is
    // therefore read directly, and the mask is set with all bits on.
    if (ha.decodeSequentially()) {
      z = ha.decodeBooleanElement(b, 0)
      i = Integer.MAX_VALUE
    } else {
      l@while (true) {
        // Indexed mode loops until DECODE_DONE and sets bit 0 when element 0 appears; any other
        // index throws UnknownFieldException. Input with no element leaves i = 0, which the
        // constructor turns into true.
        when (val index = ha.decodeElementIndex(b)) {
          CompositeDecoder.DECODE_DONE -> break@l
          0 -> {
            z = ha.decodeBooleanElement(b, 0)
            i = i or 1
          }
          else -> {
            throw UnknownFieldException(index)
          }
        }
      }
    }
    // Closes the structure after all reads and before the object is built.
    ha.endStructure(b)
    return FlagSettings(i, z, null)
  }

  // Unpacks the two length-prefixed string blocks into the string table.
  private fun decodeStrings(): Array<String> {
    // Fills five slots. The first block is 7 chars, and the second pass starts with length 26 and
    // key 0x69.
    val result: Array<String?> = arrayOfNulls(5)
    var j: Int = 0
    var string: String = ""
    var maxlen: Int = string.length
    var block: Int = 7
    var i: Int = -1
    var key: Int = 0x6f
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
      block = 26
      i = -1
      key = 0x69
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }

  /**
   * Uses the same position-modulo-7 masking with this object's masks and interns the result.
   */
  private fun xorChars(string: String, c0: Int): String {
    val chars: CharArray = string.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 93).toChar()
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
          mask = 76
        }
        1 -> {
          mask = 37
        }
        2 -> {
          mask = 15
        }
        3 -> {
          mask = 90
        }
        4 -> {
          mask = 81
        }
        5 -> {
          mask = 124
        }
        else -> {
          mask = 93
        }
      }
      chars[j] = (key.code xor (c0 xor mask)).toChar()
      j++
    }
    return String(chars).intern()
  }
}
