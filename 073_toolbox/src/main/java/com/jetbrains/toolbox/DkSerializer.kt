/*
 * Serializes ProxyConfig as a structure with one required element at index 0, handled by
 * ItemSettingsSerializer. The descriptor's serial name and element name come from a strings table
 * that is decoded when the object initialises, and that decoding must run before the descriptor is
 * created. Decoding accepts either sequential or indexed reads and passes a presence bitmask to
 * ProxyConfig. Encoding delegates the element writing to ProxyConfig.writeSelf.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object DkSerializer : GeneratedSerializer<ProxyConfig> {
  // Strings are stored encrypted in two segments, each with its own seed.
  private val strings: Array<String> = run {
    val result = Array(5) { "" }
    var count = 0
    for ((data, firstLength, seed) in arrayOf(Triple("", 24, 74), Triple("", 7, 63))) {
      var chunkLength = firstLength
      // Each segment is a run of chunks. The first chunk's length is given, and every later chunk
      // is preceded by one character whose code is that chunk's length. pos starts at -1, so the
      // increment at the loop top lands on the chunk start or skips that length character.
      var pos = -1
      while (true) {
        pos++
        result[count++] = decrypt(seed, unmask(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos >= data.length) break
        chunkLength = data[pos].code
      }
    }
    result
  }

  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 1).apply {
    addElement(strings[2], false)
  }

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(ItemSettingsSerializer)

  override fun serialize(encoder: Encoder, value: ProxyConfig) {
    val serialDesc = descriptor
    val output = encoder.beginStructure(serialDesc)
    ProxyConfig.writeSelf(value, output, serialDesc)
    output.endStructure(serialDesc)
  }

  override fun deserialize(decoder: Decoder): ProxyConfig {
    val desc = descriptor
    var bitMask0 = 0
    var name_: NamedFlag? = null
    val input = decoder.beginStructure(desc)
    if (input.decodeSequentially()) {
      name_ = input.decodeSerializableElement(desc, 0, ItemSettingsSerializer)
      // Sequential decoding supplies every element, so all bits are set as present.
      bitMask0 = Int.MAX_VALUE
    } else {
      while (true) {
        // An index of -1 marks the end of the structure. Any index other than 0 is unknown and is
        // rejected.
        when (val index = input.decodeElementIndex(desc)) {
          -1 -> break
          0 -> {
            name_ = input.decodeSerializableElement(desc, 0, ItemSettingsSerializer, name_)
            bitMask0 = bitMask0 or 1
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    input.endStructure(desc)
    return ProxyConfig(bitMask0, name_, null)
  }

  private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    // Only single-character chunks get this extra XOR with 0x61 before decryption.
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x61).toChar()
    return chars
  }

  private fun decrypt(seed: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 43
        1 -> 46
        2 -> 96
        3 -> 120
        4 -> 121
        5 -> 60
        else -> 97
      }
      // The key is the seed xor a mask that cycles every 7 characters. For example, with seed 74
      // the character at i = 8 uses 8 % 7 = 1, so mask 46 and key 74 xor 46 = 100.
      chars[i] = (chars[i].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
