/*
 * Converts Destination values to and from JSON, picking the subtype from the decoded object's
 * contents. Deserializing reads the whole element as a JsonObject. It hands that object to
 * MapEventPayload's serializer when a marker key is present, and otherwise to ProfileSerializer
 * through ProfileCompanion. Serializing builds a three-entry JsonObject by hand for each subtype.
 * Both directions accept only JSON encoders and decoders.
 */
package com.jetbrains.toolbox.model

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
import kotlinx.serialization.json.JsonPrimitive

object ProfileItemSerializer : KSerializer<Destination> {
  private val strings: Array<String>

  override val descriptor: SerialDescriptor

  public override fun deserialize(decoder: Decoder): Destination {
    val local0 = decoder as? JsonDecoder
        ?: throw SerializationException(strings[8])
    val local1 = local0.decodeJsonElement()
    val local2 = local1 as? JsonObject
    if(local2 == null)
        throw SerializationException(strings[5])
    // Presence of this one key decides the subtype; any object lacking it goes to the
    // ProfileWithFlag serializer, whatever its other keys are.
    if(local2.containsKey(strings[1]))
        return local0.json.decodeFromJsonElement(MapEventPayload.serializer(), local2)
    val local3 = local0.json
    return local3.decodeFromJsonElement(ProfileCompanion.serializer(), local2)
  }

  public override fun serialize(encoder: Encoder, obj: Destination) {
    val local0 = encoder as? JsonEncoder
        ?: throw SerializationException(strings[3])
    // The when has no else branch, so it compiles only while ProfileWithFlag and MapEventPayload
    // cover every Destination subtype.
    val local1: JsonElement = when(obj) {
      is ProfileWithFlag -> JsonObject(mapOf<String, JsonElement>(strings[13] to (JsonPrimitive(obj.id)),
          strings[12] to (obj.data), strings[10] to (JsonPrimitive(obj.flag))))
      is MapEventPayload -> JsonObject(mapOf<String, JsonElement>(strings[4] to (JsonPrimitive(obj.id)),
          strings[6] to (obj.data), strings[9] to (JsonPrimitive(obj.index))))
    }
    local0.encodeJsonElement(local1)
  }

  init {
    val table = arrayOfNulls<String>(14)
    // unpack returns the next free slot, so the second call appends after the first instead of
    // overwriting it.
    val next = unpack(table, 0, "", 26, 96)
    unpack(table, next, "", 4, 97)
    strings = table as Array<String>
    // descriptor is built only after strings is assigned, because its name is taken from the
    // table.
    descriptor = buildClassSerialDescriptor(strings[0])
  }

  // Reads length-prefixed encoded chunks from the source; returns the next free slot
  private fun unpack(into: Array<String?>, start: Int, source: String, firstLength: Int, key: Int): Int {
    var next = start
    var length = firstLength
    var offset = 0
    while(true) {
      into[next++] = decrypt(key, decodeString(source.substring(offset, offset + length)))
      offset += length
      if(offset >= source.length)
          return next
      length = source[offset].code
      offset++
    }
  }

  private fun decrypt(key: Int, cs: CharArray): String {
    for(index in cs.indices) {
      val mask = when(index % 7) {
        0 -> 89
        1 -> 119
        2 -> 39
        3 -> 99
        4 -> 124
        5 -> 94
        else -> 84
      }
      // Each char is XORed with the key combined with a mask that cycles every seven positions;
      // with key 96, index 9 uses mask 39 and so XORs by 71.
      cs[index] = (cs[index].code xor (key xor mask)).toChar()
    }
    return String(cs).intern()
  }

  private fun decodeString(s: String): CharArray {
    val cs = s.toCharArray()
    if(cs.size < 2)
        // Single-character chunks get an extra XOR with 0x54 before decrypt runs.
        cs[0] = (cs[0].code xor 0x54).toChar()
    return cs
  }
}
