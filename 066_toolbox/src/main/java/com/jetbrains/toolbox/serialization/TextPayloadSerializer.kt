/*
 * Reads and writes StateData as a three-element structure in any kotlinx format, in the form of a
 * plugin-generated serializer. The descriptor, the child serializers and the decode loop share
 * element indices 0 to 2 for name, payload and enabled, so they must change together. Writing goes
 * through StateData.writeSelf. Reading gathers the fields into locals, with a bit mask of which
 * ones arrived, and passes both to the constructor.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.json.JsonObject

@OptIn(InternalSerializationApi::class)
object TextPayloadSerializer : GeneratedSerializer<StateData> {
  // String table, unpacked from two length-prefixed segments before anything else is initialized.
  private val strings: Array<String> = ArrayList<String>(7).also {
    readSegment("", 4, 49, it)
    readSegment("", 54, 66, it)
  }.toTypedArray()

  /**
   * The order must match the descriptor indices: 0 is a string, 1 a JSON object, 2 a boolean.
   */
  override fun childSerializers(): Array<KSerializer<*>> =
      arrayOf(
        String.serializer(),
        JsonObject.serializer(),
        Boolean.serializer())

  override fun typeParametersSerializers(): Array<KSerializer<*>> =
      super.typeParametersSerializers()

  override val descriptor: SerialDescriptor =
      PluginGeneratedSerialDescriptor(strings[5], this, 3).apply {
        // The second argument marks optionality: element 0 is required, elements 1 and 2 are
        // optional.
        addElement(strings[6], false)
        addElement(strings[0], true)
        addElement(strings[4], true)
      }

  override fun serialize(encoder: Encoder, value: StateData) {
    val desc = descriptor
    val output = encoder.beginStructure(desc)
    // writeSelf must run between beginStructure and endStructure on the same descriptor.
    StateData.writeSelf(value, output, desc)
    output.endStructure(desc)
  }

  override fun deserialize(decoder: Decoder): StateData {
    val desc = descriptor
    val input = decoder.beginStructure(desc)
    var bitMask0 = 0
    var local0: String? = null
    var local1: JsonObject? = null
    var local2: Boolean = false
    // Sequential decoding delivers every element in index order, so all fields are marked seen at
    // once.
    if (input.decodeSequentially()) {
      local0 = input.decodeStringElement(desc, 0)
      local1 = input.decodeSerializableElement(desc, 1, JsonObject.serializer())
      local2 = input.decodeBooleanElement(desc, 2)
      bitMask0 = Int.MAX_VALUE
    } else {
      loopMain@ while (true) {
        // Each index that arrives sets its bit. For example, only name and enabled give 0x1 or 0x4
        // = 5. A repeated key overwrites the earlier value.
        when (val index = input.decodeElementIndex(desc)) {
          CompositeDecoder.DECODE_DONE -> break@loopMain
          0 -> { // name
            local0 = input.decodeStringElement(desc, 0)
            bitMask0 = bitMask0 or 0x00000001
          }
          1 -> { // payload
            // The previous payload is passed in, so a repeated key is decoded with it as the old
            // value.
            local1 = input.decodeSerializableElement(desc, 1, JsonObject.serializer(), local1)
            bitMask0 = bitMask0 or 0x00000002
          }
          2 -> { // enabled
            local2 = input.decodeBooleanElement(desc, 2)
            bitMask0 = bitMask0 or 0x00000004
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    input.endStructure(desc)
    return StateData(
        seen0 = bitMask0,
        name = local0,
        payload = local1,
        enabled = local2
        )
  }

  // Each chunk after the first is preceded by a char holding its length.
  private fun readSegment(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
    var length = firstLength
    var start = 0
    while (true) {
      out.add(decode(key, packed.substring(start, start + length)))
      start += length
      if (start >= packed.length) return
      length = packed[start].code
      start++
    }
  }

  private fun decode(key: Int, chunk: String): String {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x42).toChar()
    }
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 96
        1 -> 113
        2 -> 19
        3 -> 19
        4 -> 114
        5 -> 89
        else -> 66
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
