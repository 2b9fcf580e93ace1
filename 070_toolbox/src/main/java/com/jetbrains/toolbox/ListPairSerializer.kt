/*
 * Reads and writes UiFusGroupsRegistration as a structure of two string-list elements. The init
 * block builds the descriptor from entries of a string table that decodeStrings fills once.
 * deserialize keeps each list in a nullable local and records which elements arrived in the seen1
 * bit mask. It passes both to the UiFusGroupsRegistration constructor, while serialize leaves
 * field writing to writeSelf.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.ArrayListSerializer
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

object ListPairSerializer : GeneratedSerializer<UiFusGroupsRegistration> {
  /**
   * Must stay above the init block, because Kotlin runs initializers in source order and init
   * reads this table.
   */
  private val strings: Array<String> = decodeStrings()

  override val descriptor: SerialDescriptor
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(ArrayListSerializer(StringSerializer), ArrayListSerializer(StringSerializer))

  @Override
  override fun deserialize(decoder: Decoder): UiFusGroupsRegistration {
    var seen1: Int
    var param0: List<String>? = null
    var param1: List<String>? = null
    val descriptors: Array<BaseMessage>? = ConfigReader.getDescriptors()
    val output = decoder.beginStructure(descriptor)
    seen1 = 0
    run elements@{
      // Sequential mode reads both elements in order and sets every seen1 bit; with null
      // descriptors the indexed loop is skipped.
      if (output.decodeSequentially()) {
        param0 = output.decodeSerializableElement(descriptor, 0, ArrayListSerializer(StringSerializer))
        param1 = output.decodeSerializableElement(descriptor, 1, ArrayListSerializer(StringSerializer))
        seen1 = Int.MAX_VALUE
        if (descriptors == null) return@elements
      }
      while (true) {
        val si = output.decodeElementIndex(descriptor)
        // Index -1 ends decoding, 1 falls through to the shared read below, and any other index
        // throws.
        when (si) {
          -1 -> break
          0 -> {
            param0 = output.decodeSerializableElement(
                descriptor,
                0,
                ArrayListSerializer(StringSerializer),
                param0
            )
            // Bit 0x1 marks element 0; with null descriptors the loop fetches the next index,
            // otherwise it goes on to read element 1 as well.
            seen1 = seen1 or 0x00000001
            if (descriptors == null) continue
          }
          1 -> {}
          else -> throw UnknownFieldException(si)
        }
        param1 = output.decodeSerializableElement(
            descriptor,
            1,
            ArrayListSerializer(StringSerializer),
            param1
        )
        seen1 = seen1 or 0x00000002
        // Bit 0x2 marks element 1; non-null descriptors end the loop here.
        if (descriptors != null) break
      }
    }
    output.endStructure(descriptor)
    return UiFusGroupsRegistration(seen1, param0, param1, null)
  }

  @Override
  override fun serialize(encoder: Encoder, value: UiFusGroupsRegistration) {
    val output = encoder.beginStructure(descriptor)
    UiFusGroupsRegistration.writeSelf(value, output, descriptor)
    output.endStructure(descriptor)
  }

  init {
    val serialClassDesc = PluginGeneratedSerialDescriptor(strings[1], ListPairSerializer, 2)
    serialClassDesc.addElement(strings[2], false)
    serialClassDesc.addElement(strings[5], false)
    descriptor = serialClassDesc
  }

  // Builds the string table from two encoded blobs of length-prefixed chunks
  private fun decodeStrings(): Array<String> {
    val table = Array(6) { "" }
    var count = 0
    var blob = ""
    var blobLength = blob.length
    var chunkLength = 7
    var offset = -1
    var key = 124
    var lastBlob = false
    while (true) {
      // Steps past the length character, or from -1 to 0 at a blob's start; the character after
      // each chunk holds the next chunk's length, and after the first blob the second is read with
      // its own starting length and key.
      offset++
      table[count++] = decode(key, unmask(blob.substring(offset, offset + chunkLength)))
      offset += chunkLength
      if (offset < blobLength) {
        chunkLength = blob[offset].code
        continue
      }
      if (lastBlob) break
      lastBlob = true
      blob = ""
      blobLength = blob.length
      chunkLength = 5
      offset = -1
      key = 22
    }
    return table
  }

  private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x46).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val salt = when (index % 7) {
        0 -> 70
        1 -> 113
        2 -> 22
        3 -> 41
        4 -> 19
        5 -> 80
        else -> 70
      }
      // Each char is xored with key xor a salt that cycles every 7 indexes; with key 124 at index
      // 8, the salt is 113 and the mask is 13.
      chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }
}
