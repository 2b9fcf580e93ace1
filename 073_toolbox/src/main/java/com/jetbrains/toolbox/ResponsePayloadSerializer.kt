/*
 * Serializes and deserializes OpenProjectAction as a structure with a string at index 0 and a
 * JsonObject at index 1. serialize hands field writing to OpenProjectAction.write. deserialize
 * reads either sequentially or by element index, records which fields arrived in a bit mask, and
 * passes the mask and both values to the OpenProjectAction constructor.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.CompositeDecoder
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

public object ResponsePayloadSerializer : GeneratedSerializer<OpenProjectAction> {
  override val descriptor: SerialDescriptor

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, JsonObjectSerializer)

  public override fun serialize(encoder: Encoder, value: OpenProjectAction) {
    val serialDesc = descriptor
    val output = encoder.beginStructure(serialDesc)
    OpenProjectAction.write(value, output, serialDesc)
    output.endStructure(serialDesc)
  }

  public override fun deserialize(decoder: Decoder): OpenProjectAction {
    val serialDesc: SerialDescriptor = descriptor
    // Bit 0 records the string, bit 1 the object.
    var bitMask: Int = 0
    var stringElement: String? = null
    val currentValue: String? = Environment.currentValue()
    var objectElement: JsonObject? = null
    val input: CompositeDecoder = decoder.beginStructure(serialDesc)
    var finished = false
    if (input.decodeSequentially()) {
      stringElement = input.decodeStringElement(serialDesc, 0)
      objectElement = input.decodeSerializableElement(serialDesc, 1, JsonObjectSerializer)
      // Sequential mode reads both elements, so every bit is set.
      bitMask = Integer.MAX_VALUE
      finished = currentValue != null
    }

    if (!finished) {
      while (true) {
        // -1 ends the structure; indexes other than 0 or 1 raise UnknownFieldException.
        val index: Int = input.decodeElementIndex(serialDesc)
        when (index) {
          -1 -> break
          0 -> {
            stringElement = input.decodeStringElement(serialDesc, 0)
            bitMask = 1 or bitMask
            if (currentValue != null) {
              continue
            }
          }
          1 -> {}
          else -> throw UnknownFieldException(index)
        }

        // Index 1 reaches this read, and so does index 0 when currentValue is null; the previous
        // objectElement is passed as the old value.
        objectElement = input.decodeSerializableElement(serialDesc, 1, JsonObjectSerializer, objectElement)
        bitMask = 2 or bitMask
        if (currentValue == null) {
          break
        }
      }
    }

    input.endStructure(serialDesc)
    return OpenProjectAction(bitMask, stringElement, objectElement, null)
  }

  /**
   * Only a chunk shorter than two characters has its first char XORed with 0x19; others return
   * unchanged.
   */
  private fun scramble(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x19).toChar()
    }
    return chars
  }

  /**
   * Each char is XORed with key XOR a mask that cycles over seven values by position; at position
   * 8 with key 37 the mask is 14, giving 43.
   */
  private fun decode(key: Int, chars: CharArray): String {
    for (position in chars.indices) {
      val mask: Int = when (position % 7) {
        0 -> 59
        1 -> 14
        2 -> 47
        3 -> 97
        4 -> 27
        5 -> 69
        else -> 25
      }
      chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }

  init {
    // Decodes the length-prefixed string table used for the descriptor names
    val strings = arrayOfNulls<String>(6)
    var stringCount = 0
    var encoded = ""
    var encodedLength = encoded.length
    var chunkSize = 5
    var position = -1
    var key = 37
    var secondPass = false
    // Each chunk is followed by one char giving the next chunk length; the second pass restarts
    // with chunk size 3 and key 72.
    while (true) {
      position++
      strings[stringCount++] = decode(key, scramble(encoded.substring(position, position + chunkSize)))
      position += chunkSize
      if (position < encodedLength) {
        chunkSize = encoded[position].code
        continue
      }
      if (secondPass) {
        break
      }
      encoded = ""
      encodedLength = encoded.length
      chunkSize = 3
      position = -1
      key = 72
      secondPass = true
    }

    // Two non-optional elements, named from table entries 4 and 1, under the serial name in entry
    // 2.
    val serialDesc = PluginGeneratedSerialDescriptor(strings[2]!!, this, 2)
    serialDesc.addElement(strings[4]!!, false)
    serialDesc.addElement(strings[1]!!, false)
    descriptor = serialDesc
  }
}
