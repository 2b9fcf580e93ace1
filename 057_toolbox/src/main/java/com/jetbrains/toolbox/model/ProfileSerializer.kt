/*
 * Reads and writes ProfileWithFlag as a three-element structure: a string, a JsonObject and a
 * boolean, in that index order. When the decoder allows it, deserializing takes all three elements
 * in sequence. Otherwise it loops over whatever indices the decoder reports and records each seen
 * element as a bit in a mask, which goes to the ProfileWithFlag constructor along with the values.
 * Serializing delegates element writing to ProfileWithFlag.writeSelf between beginStructure and
 * endStructure. The descriptor's name and element names come from the strings table unpacked in
 * init.
 */
package com.jetbrains.toolbox.model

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
import kotlinx.serialization.json.JsonObjectSerializer

object ProfileSerializer : GeneratedSerializer<ProfileWithFlag> {
  private val strings: Array<String>

  override val descriptor: SerialDescriptor

  /**
   * This order must match the descriptor's element indices 0, 1 and 2.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    String.serializer(),
    JsonObjectSerializer,
    Boolean.serializer()
  )

  override fun deserialize(decoder: Decoder): ProfileWithFlag {
    var bitMask0 = 0
    var local0: String? = null
    var local1: JsonObject? = null
    var local2: Boolean = false
    val inputClass = descriptor
    val input = decoder.beginStructure(inputClass)
    if(input.decodeSequentially()) {
      local0 = input.decodeStringElement(inputClass, 0)
      local1 = input.decodeSerializableElement(inputClass, 1, JsonObjectSerializer)
      local2 = input.decodeBooleanElement(inputClass, 2)
      // Sequential mode reads every element, so the mask is filled with all bits set rather than
      // ORed piece by piece.
      bitMask0 = Int.MAX_VALUE
    }
    else {
      l@while(true) {
        val index = input.decodeElementIndex(inputClass)
        when(index) {
          CompositeDecoder.DECODE_DONE -> break@l
          0 -> {
            local0 = input.decodeStringElement(inputClass, 0)
            // Bits 1, 2 and 4 stand for elements 0, 1 and 2; reading only elements 0 and 2 leaves
            // the mask at 5.
            bitMask0 = bitMask0 or 1
          }
          1 -> {
            // The earlier value is passed in, so a repeated element 1 is decoded with the previous
            // JsonObject as its old value.
            local1 = input.decodeSerializableElement(inputClass, 1, JsonObjectSerializer, local1)
            bitMask0 = bitMask0 or 2
          }
          2 -> {
            local2 = input.decodeBooleanElement(inputClass, 2)
            bitMask0 = bitMask0 or 4
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    input.endStructure(inputClass)
    // Elements that were never seen keep their initial values: null for the string and the
    // JsonObject, false for the boolean.
    return ProfileWithFlag(bitMask0, local0, local1, local2, null)
  }

  public override fun serialize(encoder: Encoder, obj: ProfileWithFlag) {
    val inputClass = descriptor
    val input = encoder.beginStructure(inputClass)
    ProfileWithFlag.writeSelf(obj, input, inputClass)
    input.endStructure(inputClass)
  }

  init {
    val table = arrayOfNulls<String>(7)
    val next = unpack(table, 0, "", 5, 90)
    unpack(table, next, "", 4, 66)
    strings = table as Array<String>
    val local0 = PluginGeneratedSerialDescriptor(strings[1], this, 3)
    // Element 0 is marked non-optional, and elements 1 and 2 are marked optional.
    local0.addElement(strings[3], false)
    local0.addElement(strings[5], true)
    local0.addElement(strings[2], true)
    descriptor = local0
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
        0 -> 25
        1 -> 91
        2 -> 106
        3 -> 93
        4 -> 34
        5 -> 83
        else -> 74
      }
      // With key 90, index 3 uses mask 93, so each char there is XORed by 7.
      cs[index] = (cs[index].code xor (key xor mask)).toChar()
    }
    return String(cs).intern()
  }

  private fun decodeString(s: String): CharArray {
    val cs = s.toCharArray()
    if(cs.size < 2)
        // Single-character chunks get an extra XOR with 0x4a before decrypt runs.
        cs[0] = (cs[0].code xor 0x4a).toChar()
    return cs
  }
}
