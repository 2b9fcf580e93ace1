/*
 * Serializes ItemMode as an enum by writing and reading its ordinal through a two-element enum
 * descriptor. The descriptor's serial name and element names come from a strings array that is
 * built once, when the object initializes. It is built by splitting encoded segments into chunks
 * and unmasking each chunk with a position-dependent XOR.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly")
object ItemModeSerializer : GeneratedSerializer<ItemMode> {
  /** Serial names, stored as encoded segments and decoded once on first use. */
  private val strings: Array<String> = buildList {
    // The segments append in call order, so the indexes the descriptor uses below depend on this
    // order and on how many chunks each segment yields.
    decodeSegment("", 5, 7, this)
    decodeSegment("", 7, 71, this)
  }.toTypedArray()

  override val descriptor: SerialDescriptor = (EnumDescriptor(strings[5], 2) as PluginGeneratedSerialDescriptor).apply {
    addElement(strings[1], false)
    addElement(strings[2], false)
  }

  override fun serialize(encoder: Encoder, value: ItemMode) {
    encoder.encodeEnum(descriptor, value.ordinal)
  }

  override fun deserialize(decoder: Decoder): ItemMode {
    // Descriptor element order must match ItemMode declaration order: serialize writes ordinal 1
    // and this reads it back as values()[1].
    return ItemMode.values()[decoder.decodeEnum(descriptor)]
  }

  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf()
  }

  /** Splits [data] into chunks; each chunk after the first is preceded by a char holding its length. */
  private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
    var length = firstLength
    var index = 0
    while (true) {
      out.add(decrypt(key, data.substring(index, index + length)))
      index += length
      if (index >= data.length) {
        return
      }
      // The char after each chunk is a length prefix, not text: with firstLength 3 and
      // data[3].code of 2, the chunks are [0,3) and [4,6).
      length = data[index].code
      index++
    }
  }

  private fun decrypt(key: Int, text: String): String {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0xd).toChar()
    }
    for (i in chars.indices) {
      // The salt repeats every seven positions, so position 9 uses the same salt as position 2.
      val salt = when (i % 7) {
        0 -> 119
        1 -> 53
        2 -> 37
        3 -> 119
        4 -> 73
        5 -> 108
        else -> 13
      }
      chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }
}
