/*
 * Reads and writes RenameApplicationData as a structure of three string elements. The init block
 * registers the class and element names from a string table that decodeStrings fills once, using
 * table entries 3, 2 and 5 for elements 0 to 2. deserialize collects each string into a nullable
 * local and sets bits 0x1, 0x2 and 0x4 of seen1 for the elements found. It passes them to the
 * RenameApplicationData constructor; serialize leaves field writing to writeSelf.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

object StringTripleSerializer : GeneratedSerializer<RenameApplicationData> {
  /**
   * Must stay above the init block, because Kotlin runs initializers in source order and init
   * reads this table.
   */
  private val strings: Array<String> = decodeStrings()

  override val descriptor: SerialDescriptor
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(StringSerializer, StringSerializer, StringSerializer)

  @Override
  override fun deserialize(decoder: Decoder): RenameApplicationData {
    var seen1: Int
    var param0: String? = null
    var param1: String? = null
    var param2: String? = null
    val descriptors: Array<BaseMessage>? = ConfigReader.getDescriptors()
    val output = decoder.beginStructure(descriptor)
    seen1 = 0
    run elements@{
      // Sequential mode reads all three strings in order and sets every seen1 bit; with null
      // descriptors the indexed loop is skipped.
      if (output.decodeSequentially()) {
        param0 = output.decodeStringElement(descriptor, 0)
        param1 = output.decodeStringElement(descriptor, 1)
        param2 = output.decodeStringElement(descriptor, 2)
        seen1 = Int.MAX_VALUE
        if (descriptors == null) return@elements
      }
      while (true) {
        val si = output.decodeElementIndex(descriptor)
        // Index -1 ends decoding, 1 and 2 fall through to the reads below, and any other index
        // throws UnknownFieldException.
        when (si) {
          -1 -> break
          0 -> {
            param0 = output.decodeStringElement(descriptor, 0)
            seen1 = seen1 or 0x00000001
            if (descriptors == null) continue
          }
          1, 2 -> {}
          else -> throw UnknownFieldException(si)
        }
        // Index 2 goes straight to element 2; with non-null descriptors, reading element 2 ends
        // the loop, so an index 0 or 1 also reads every later element.
        if (si != 2) {
          param1 = output.decodeStringElement(descriptor, 1)
          seen1 = seen1 or 0x00000002
          if (descriptors == null) continue
        }
        param2 = output.decodeStringElement(descriptor, 2)
        seen1 = seen1 or 0x00000004
        if (descriptors != null) break
      }
    }
    output.endStructure(descriptor)
    return RenameApplicationData(seen1, param0, param1, param2, null)
  }

  @Override
  override fun serialize(encoder: Encoder, value: RenameApplicationData) {
    val output = encoder.beginStructure(descriptor)
    RenameApplicationData.writeSelf(value, output, descriptor)
    output.endStructure(descriptor)
  }

  init {
    val serialClassDesc = PluginGeneratedSerialDescriptor(strings[1], StringTripleSerializer, 3)
    serialClassDesc.addElement(strings[3], false)
    serialClassDesc.addElement(strings[2], false)
    serialClassDesc.addElement(strings[5], false)
    descriptor = serialClassDesc
  }

  // Builds the string table from two encoded blobs of length-prefixed chunks
  private fun decodeStrings(): Array<String> {
    val table = Array(7) { "" }
    var count = 0
    var blob = ""
    var blobLength = blob.length
    var chunkLength = 7
    var offset = -1
    var key = 39
    var lastBlob = false
    while (true) {
      // Steps past the length character, or from -1 to 0 at a blob's start; after the first blob
      // the second is read with its own starting length and key.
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
      chunkLength = 4
      offset = -1
      key = 92
    }
    return table
  }

  private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 4).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val salt = when (index % 7) {
        0 -> 87
        1 -> 81
        2 -> 9
        3 -> 40
        4 -> 126
        5 -> 53
        else -> 4
      }
      // The mask is key xor a salt that cycles every 7 indexes; with key 39 at index 3, salt 40
      // gives mask 15.
      chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }
}
