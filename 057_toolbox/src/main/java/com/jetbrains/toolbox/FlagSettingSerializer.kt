/*
 * Serializes and deserializes FlagSetting as a two-element structure, with a Boolean at index 0
 * and a String at index 1. Its serial names are read by index from a string table that is built
 * once while the object initializes. Writing hands the opened structure to FlagSetting.write.
 * Reading records which values arrived in a bit mask that it passes to the FlagSetting
 * constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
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

@OptIn(InternalSerializationApi::class)
@Deprecated(
  "This synthesized declaration should not be used directly",
  ReplaceWith(""),
  DeprecationLevel.HIDDEN,
)
internal object FlagSettingSerializer : GeneratedSerializer<FlagSetting> {
  /**
   * This is declared before descriptor because descriptor reads it during object initialization;
   * the first block is decoded with key 105 and the second with key 83.
   */
  @Suppress("UNCHECKED_CAST")
  private val strings: Array<String> = run {
    val constants = arrayOfNulls<String>(6)
    var constantIndex = 0
    var encoded = ""
    var length = encoded.length
    var chunkLength = 7
    var fromIndex = -1
    var key = 105
    var secondPart = false
    while (true) {
      fromIndex++
      val encryptedConstant = encoded.substring(fromIndex, fromIndex + chunkLength)
      constants[constantIndex++] = decodeChars(key, toXorChars(encryptedConstant))
      fromIndex += chunkLength
      if (fromIndex < length) {
        // the character after each chunk holds the length of the next one
        chunkLength = encoded[fromIndex].code
        continue
      }
      if (secondPart) {
        break
      }
      // the second block is split the same way and decoded with its own key
      secondPart = true
      encoded = ""
      length = encoded.length
      chunkLength = 7
      fromIndex = -1
      key = 83
    }
    constants as Array<String>
  }

  override val descriptor: SerialDescriptor =
    PluginGeneratedSerialDescriptor(strings[5], this, 2).apply {
      // Both elements are non-optional, and this order must match childSerializers and the indices
      // that deserialize reads.
      addElement(strings[1], false)
      addElement(strings[0], false)
    }

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(BooleanSerializer, StringSerializer)

  override fun serialize(encoder: Encoder, value: FlagSetting) {
    val compositeOutput = encoder.beginStructure(descriptor)
    FlagSetting.write(value, compositeOutput, descriptor)
    compositeOutput.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): FlagSetting {
    var bitMask0 = 0
    var booleanValue = false
    var stringValue: String? = null
    val rawPayload: CompositeDecoder = decoder.beginStructure(descriptor)
    // Sequential mode reads the elements in index order without looking up indices, so every bit
    // of the mask is set.
    if (rawPayload.decodeSequentially()) {
      booleanValue = rawPayload.decodeBooleanElement(descriptor, 0)
      stringValue = rawPayload.decodeStringElement(descriptor, 1)
      bitMask0 = Integer.MAX_VALUE
    } else {
      while (true) {
        // An index of -1 ends the loop, and any index other than 0 or 1 throws
        // UnknownFieldException.
        val index = rawPayload.decodeElementIndex(descriptor)
        when (index) {
          -1 -> break

          0 -> {
            booleanValue = rawPayload.decodeBooleanElement(descriptor, 0)
            // Bit 1 marks the Boolean as read and bit 2 marks the String, so input that holds only
            // the String leaves the mask at 2.
            bitMask0 = bitMask0 or 1
          }

          1 -> {
            stringValue = rawPayload.decodeStringElement(descriptor, 1)
            bitMask0 = bitMask0 or 2
          }

          else -> throw UnknownFieldException(index)
        }
      }
    }
    rawPayload.endStructure(descriptor)
    // A field that was never read reaches the constructor with its initial value, false or null,
    // and its bit in the mask clear.
    return FlagSetting(bitMask0, booleanValue, stringValue, null)
  }

  private fun toXorChars(text: String): CharArray {
    val charArray = text.toCharArray()
    if (charArray.size < 2) {
      // Only a one-character chunk gets this extra XOR with 0x2c; longer chunks are returned
      // unchanged.
      charArray[0] = (charArray[0].code xor 0x2c).toChar()
    }
    return charArray
  }

  private fun decodeChars(l: Int, mask: CharArray): String {
    for (fromIndex in mask.indices) {
      val followingStringCase = when (fromIndex % 7) {
        0 -> 44
        1 -> 92
        2 -> 80
        3 -> 53
        4 -> 58
        5 -> 114
        else -> 44
      }
      // Each char is XORed with l xor a value chosen by its position modulo 7, so the pattern
      // repeats every seven chars, and the resulting string is interned.
      mask[fromIndex] = (mask[fromIndex].code xor (l xor followingStringCase)).toChar()
    }
    return String(mask).intern()
  }
}
