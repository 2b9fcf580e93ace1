/*
 * Converts SessionRecord to and from kotlinx.serialization formats. The descriptor declares seven
 * elements whose names come from a string table built when the object initializes. serialize opens
 * a structure and hands the writing to SessionRecord.write$Self. deserialize reads elements into
 * nullable locals and records each index it sees in a bit mask. It then passes the locals and the
 * mask to SessionRecord's mask constructor, which supplies defaults and rejects missing required
 * fields. childSerializers lists the per-element serializers in the same index order.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object SessionRecordSerializer : GeneratedSerializer<SessionRecord> {
  // Decoded from two encoded chunk sequences
  private val stringTable: Array<String> = run {
    // Eleven entries, filled in the same length-prefixed order as SessionRecord's table but with
    // this object's keys and factors.
    val table = arrayOfNulls<String>(11)
    var count = 0
    var source = ""
    var length = source.length
    var chunk = 26
    var pos = -1
    var key = 116
    var secondPass = false
    while (true) {
      pos++
      table[count++] = decode(key, source.substring(pos, pos + chunk).toXorChars())
      pos += chunk
      if (pos < length) {
        chunk = source[pos].code
      } else if (!secondPass) {
        source = ""
        length = source.length
        chunk = 6
        pos = -1
        key = 79
        secondPass = true
      } else {
        break
      }
    }
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
  }
  /**
   * Serial name plus seven elements in index order; the flag marks elements 2 to 6 as optional,
   * matching the properties that have defaults, while origin and destination are required.
   */
  override val descriptor: SerialDescriptor = run { val pcsd =  PluginGeneratedSerialDescriptor(stringTable[0], SessionRecordSerializer, 7); pcsd.addElement(stringTable[4], false); pcsd.addElement(stringTable[1], false); pcsd.addElement(stringTable[9], true); pcsd.addElement(stringTable[8], true); pcsd.addElement(stringTable[6], true); pcsd.addElement(stringTable[3], true); pcsd.addElement(stringTable[5], true); pcsd }

  /**
   * Delegates to the interface default; SessionRecord has no type parameters.
   */
  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

  override fun serialize(encoder: Encoder, value: SessionRecord) {
    val serialDesc = descriptor
    // write$Self must run between beginStructure and endStructure so every element lands inside
    // this one structure.
    val output = encoder.beginStructure(serialDesc)
    SessionRecord.`write$Self`(value, output, serialDesc)
    output.endStructure(serialDesc)
  }

  override fun deserialize(decoder: Decoder): SessionRecord {
    val serialDesc = descriptor
    val input = decoder.beginStructure(serialDesc)
    // Bit i is set once element i has been read; the SessionRecord mask constructor uses it to
    // choose between the decoded value and the default.
    var bitMask0 = 0
    var local0: NameValue? = null
    var local1: Destination? = null
    var local2: String? = null
    var local3: String? = null
    var local4: String? = null
    var local5: String? = null
    // Primitive, so it starts at 0L; if bit 6 stays clear the constructor ignores it and uses the
    // current time.
    var local6: Long = 0L
    // The format promises every element in index order, so each is read once and every bit is set;
    // no defaults apply on this path.
    if (input.decodeSequentially()) {
      local0 = input.decodeSerializableElement(serialDesc, 0, NameValueSerializer) as NameValue
      local1 = input.decodeSerializableElement(serialDesc, 1, ProfileItemSerializer) as Destination
      local2 = input.decodeStringElement(serialDesc, 2)
      local3 = input.decodeStringElement(serialDesc, 3)
      local4 = input.decodeStringElement(serialDesc, 4)
      local5 = input.decodeStringElement(serialDesc, 5)
      local6 = input.decodeLongElement(serialDesc, 6)
      bitMask0 = Int.MAX_VALUE
    } else {
      while (true) {
        // Elements may arrive in any order or be absent; -1 means the structure has ended.
        val index = input.decodeElementIndex(serialDesc)
        when (index) {
          -1 -> break
          0 -> {
              // The element serializer is handed the previous value, so a repeated element can be
              // updated rather than rebuilt.
              local0 = input.decodeSerializableElement(serialDesc, 0, NameValueSerializer, local0) as NameValue
              bitMask0 = bitMask0 or (1 shl 0)
            }
          1 -> {
              local1 = input.decodeSerializableElement(serialDesc, 1, ProfileItemSerializer, local1) as Destination
              bitMask0 = bitMask0 or (1 shl 1)
            }
          2 -> {
              local2 = input.decodeStringElement(serialDesc, 2)
              bitMask0 = bitMask0 or (1 shl 2)
            }
          3 -> {
              local3 = input.decodeStringElement(serialDesc, 3)
              bitMask0 = bitMask0 or (1 shl 3)
            }
          4 -> {
              local4 = input.decodeStringElement(serialDesc, 4)
              bitMask0 = bitMask0 or (1 shl 4)
            }
          5 -> {
              local5 = input.decodeStringElement(serialDesc, 5)
              bitMask0 = bitMask0 or (1 shl 5)
            }
          6 -> {
              local6 = input.decodeLongElement(serialDesc, 6)
              bitMask0 = bitMask0 or (1 shl 6)
            }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    // The structure is closed before the record is built, so a missing-field exception from the
    // constructor comes only after all input is consumed.
    input.endStructure(serialDesc)
    // Example: input holding only origin and destination gives mask 0b11, so the other five
    // properties get their defaults; a mask of 1 alone throws MissingFieldException for the
    // destination field.
    return SessionRecord(bitMask0, local0, local1, local2, local3, local4, local5, local6, null)
  }

  /**
   * Order matches element indices 0 to 6; Destination is handled by ProfileItemSerializer, as in
   * serialize and deserialize.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(NameValueSerializer, ProfileItemSerializer, StringSerializer, StringSerializer, StringSerializer, StringSerializer, LongSerializer)

  /**
   * Same as SessionRecord's helper, but a lone character is XORed with 0x76.
   */
  private fun String.toXorChars(): CharArray { val cs = toCharArray(); if (cs.size < 2) { cs[0] = (cs[0].code xor 0x76).toChar() }; return cs }

  /**
   * Same scheme as SessionRecord.decode with its own seven factors; for key 116 (0x74) at index 0
   * the mask is 0x74 xor 0x2D = 0x59.
   */
  private fun decode(key: Int, cs: CharArray): String {
    for (i in cs.indices) {
      val xorFactor = when (i % 7) {
        0 -> 0x2D
        1 -> 0x1B
        2 -> 0x17
        3 -> 0x69
        4 -> 0x59
        5 -> 0x19
        else -> 0x76
      }
      cs[i] = (cs[i].code xor (key xor xorFactor)).toChar()
    }
    return String(cs).intern()
  }
}
