/*
 * Reads JSON into one of two event shapes and writes each shape back as a flat JSON object. On
 * decode, the whole object is read first, and whether one key is present decides which type's
 * serializer gets it. On encode, the value's runtime subtype decides which three keys are written.
 * Every key and message comes from a string table built when the object initializes.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PayloadSerializer : KSerializer<EventData> {
  // String table, unpacked from two length-prefixed segments before anything else is initialized.
  private val strings: Array<String> = ArrayList<String>(14).also {
    readSegment("", 5, 82, it)
    readSegment("", 5, 20, it)
  }.toTypedArray()

  /**
   * Declared after the string table so the table is already filled when this name is read, since
   * an object's property initializers run top to bottom.
   */
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor(strings[10])

  override fun deserialize(decoder: Decoder): EventData {
    // Only JSON formats work here, because choosing the shape needs the decoded element tree.
    if (decoder !is JsonDecoder) throw SerializationException(strings[8])
    val element: JsonElement = decoder.decodeJsonElement()
    if (element !is JsonObject) throw SerializationException(strings[13])
    // The presence of this key selects the counter variant.
    return if (strings[5] in element.keys) {
      // Passes the same element to the chosen type's serializer, using the decoder's own Json
      // configuration.
      decoder.json.decodeFromJsonElement(CounterData.serializer(), element)
    } else {
      decoder.json.decodeFromJsonElement(StateData.serializer(), element)
    }
  }

  override fun serialize(encoder: Encoder, value: EventData) {
    if (encoder !is JsonEncoder) throw SerializationException(strings[3])
    val element = when (value) {
      is StateData -> buildJsonObject {
        put(strings[4], value.name)
        put(strings[9], value.payload)
        put(strings[7], value.enabled)
      }
      is CounterData -> buildJsonObject {
        put(strings[6], value.name)
        put(strings[2], value.payload)
        put(strings[12], value.count)
      }
    }
    encoder.encodeJsonElement(element)
  }

  // Each chunk after the first is preceded by a char holding its length.
  private fun readSegment(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
    var length = firstLength
    var start = 0
    while (true) {
      // Chunks are appended in order, so string indices run through the first segment, then the
      // second.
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
      // A one-character chunk gets an extra xor before the shared pass below.
      chars[0] = (chars[0].code xor 0x27).toChar()
    }
    for (index in chars.indices) {
      // Each character is xored with the segment key combined with a mask that repeats every seven
      // positions.
      val mask = when (index % 7) {
        0 -> 70
        1 -> 52
        2 -> 68
        3 -> 86
        4 -> 109
        5 -> 34
        else -> 39
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
