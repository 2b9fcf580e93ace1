/*
 * Serializes and deserializes LaunchSpec as a seven-element structure for kotlinx.serialization.
 * The serial name and element names come from a string table that is built once when the object
 * initializes. Encoding hands field writing to LaunchSpec.write. Decoding reads each element into
 * a local, records in a bit mask which elements appeared, and passes that mask with the values to
 * the LaunchSpec constructor.
 */
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object ConfigEntrySerializer : GeneratedSerializer<LaunchSpec> {

  /**
   * Declared before descriptor because property initializers run in declaration order, and
   * descriptor indexes into this array.
   */
  private val strings: Array<String> = decodeStrings()

  /**
   * Only element 0 is marked required (false), so input may leave out the other six. The order of
   * addElement calls fixes the indexes that childSerializers and deserialize rely on.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[7], this, 7).apply {
    addElement(strings[8], false)
    addElement(strings[2], true)
    addElement(strings[1], true)
    addElement(strings[9], true)
    addElement(strings[6], true)
    addElement(strings[10], true)
    addElement(strings[4], true)
  }

  override fun childSerializers(): Array<KSerializer<*>> {
    // Order must match the element indexes: string, boolean, Setting, boolean, list of FeedData,
    // nullable SettingsConfig, string-to-string map.
    return arrayOf(String.serializer(), Boolean.serializer(), SettingSerializer, Boolean.serializer(), ListSerializer(FeedDataSerializer), ConfigSerializer.nullable, MapSerializer(String.serializer(), String.serializer()))
  }

  override fun serialize(encoder: Encoder, value: LaunchSpec) {
    val output = encoder.beginStructure(descriptor)
    // LaunchSpec.write does all element writing between the begin and end calls.
    LaunchSpec.write(value, output, descriptor)
    output.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): LaunchSpec {
    val serialDesc = descriptor
    var bitField: Int = 0
    var local0: String? = null
    var local1: Boolean = false
    var local2: Setting? = null
    var local3: Boolean = false
    var local4: List<FeedData>? = null
    var local5: SettingsConfig? = null
    var local6: Map<String, String>? = null
    val input = decoder.beginStructure(serialDesc)
    var index = 0
    // Sequential decoding means the format supplies every element in index order, so all seven are
    // read directly without asking for indexes.
    if (input.decodeSequentially()) {
      local0 = input.decodeStringElement(serialDesc, 0)
      local1 = input.decodeBooleanElement(serialDesc, 1)
      local2 = (input.decodeSerializableElement(serialDesc, 2, SettingSerializer as KSerializer<Any?>) as Setting?)
      local3 = input.decodeBooleanElement(serialDesc, 3)
      local4 = (input.decodeSerializableElement(serialDesc, 4, ListSerializer(FeedDataSerializer) as KSerializer<Any?>) as List<FeedData>?)
      local5 = (input.decodeNullableSerializableElement(serialDesc, 5, ConfigSerializer) as SettingsConfig?)
      local6 = (input.decodeSerializableElement(serialDesc, 6, MapSerializer(String.serializer(), String.serializer()) as KSerializer<Any?>) as Map<String, String>?)
      // every element counts as present
      bitField = Int.MAX_VALUE
    } else {
      while (true) {
        // Here elements may arrive in any order. Each case sets bit 1 shl index, so reading
        // elements 0 and 5 gives a mask of 0x21.
        index = input.decodeElementIndex(serialDesc)
        when (index) {
          CompositeDecoder.DECODE_DONE -> break
          0 -> {
            local0 = input.decodeStringElement(serialDesc, 0)
            bitField = bitField or 1
          }
          1 -> {
            local1 = input.decodeBooleanElement(serialDesc, 1)
            bitField = bitField or 2
          }
          2 -> {
            // Passing the previous value as the old value lets the decoder merge with it if the
            // same element appears twice.
            local2 = (input.decodeSerializableElement(serialDesc, 2, SettingSerializer as KSerializer<Any?>, local2) as Setting?)
            bitField = bitField or 4
          }
          3 -> {
            local3 = input.decodeBooleanElement(serialDesc, 3)
            bitField = bitField or 8
          }
          4 -> {
            local4 = (input.decodeSerializableElement(serialDesc, 4, ListSerializer(FeedDataSerializer) as KSerializer<Any?>, local4) as List<FeedData>?)
            bitField = bitField or 0x00000010
          }
          5 -> {
            local5 = (input.decodeNullableSerializableElement(serialDesc, 5, ConfigSerializer, local5) as SettingsConfig?)
            bitField = bitField or 0x00000020
          }
          6 -> {
            local6 = (input.decodeSerializableElement(serialDesc, 6, MapSerializer(String.serializer(), String.serializer()) as KSerializer<Any?>, local6) as Map<String, String>?)
            bitField = bitField or 0x00000040
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    input.endStructure(serialDesc)
    // The mask tells the constructor which arguments were actually read; the trailing null fills
    // its last parameter.
    return LaunchSpec(bitField, local0, local1, local2, local3, local4, local5, local6, null)
  }

  // Builds the string table from two encoded blocks of length-prefixed chunks.
  private fun decodeStrings(): Array<String> {
    val result = ArrayList<String>(11)
    readChunks(result, "", 7, 118)
    readChunks(result, "", 8, 120)
    return result.toTypedArray()
  }

  /**
   * The first chunk is firstLength chars long; each later chunk is preceded by one char whose code
   * gives its length. Each chunk is decoded with key and appended to out.
   */
  private fun readChunks(out: MutableList<String>, data: String, firstLength: Int, key: Int) {
    var length = firstLength
    var pos = 0
    while (true) {
      out.add(decodeChunk(key, prepareChunk(data.substring(pos, pos + length))))
      pos += length
      if (pos >= data.length) return
      length = data[pos].code
      pos++
    }
  }

  private fun prepareChunk(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Single-char chunks get an extra XOR here before the positional masking in decodeChunk.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x56).toChar()
    }
    return chars
  }

  private fun decodeChunk(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The mask cycles every seven positions and is XORed with key, so the same char decodes
      // differently depending on its position.
      val mask = when (i % 7) {
        0 -> 68
        1 -> 31
        2 -> 40
        3 -> 40
        4 -> 16
        5 -> 5
        else -> 86
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
  }
}
