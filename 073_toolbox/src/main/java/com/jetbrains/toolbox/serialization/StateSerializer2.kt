/*
 * Converts ProductInfo2 to and from a structured format with three required string elements and
 * one optional nullable string. Initialisation decodes a private string table whose entries become
 * the descriptor's serial name and element names. serialize delegates element writing to
 * ProductInfo2.writeSelf inside beginStructure and endStructure. deserialize gathers the four
 * values together with a presence bitmask and passes them to a ProductInfo2 constructor that takes
 * that bitmask. Element indices must stay aligned across the descriptor, childSerializers and both
 * decode paths.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""), level = DeprecationLevel.HIDDEN)
public object StateSerializer2: GeneratedSerializer<ProductInfo2> {
    private val desc : SerialDescriptor

  private val strings: Array<String>

  /**
   * Element 3 uses a nullable string serializer, matching the nullable decode calls and the
   * descriptor's optional flag for that element.
   */
  override fun childSerializers(): Array<KSerializer<*>> =  arrayOf<KSerializer<*>>(
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer.nullable
            )

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()
  override val descriptor: SerialDescriptor
    get() = desc

  init{
    // Uses the same cycling XOR scheme with its own values. A chunk shorter than two characters
    // gets an extra XOR with 64 on its first character.
    val cipher = object {
      fun decryptString(key: Int, charArray: CharArray): String {
        var i = 0
        while (i < charArray.size) {
          val xorOperand = when (i % 7) {
            0 -> 82
            1 -> 10
            2 -> 56
            3 -> 77
            4 -> 24
            5 -> 79
            else -> 64
          }
          charArray[i] = (charArray[i].toInt() xor key xor xorOperand).toChar()
          i+=1
        }
        return String(charArray).intern()
      }
      fun prepareChars(string: String): CharArray {
        val charArray = string.toCharArray()
        if (charArray.size < 2) {
          charArray[0] = (charArray[0].toInt() xor 64).toChar()
        }
        return charArray
      }
    }
    // Decodes the string table from its length-prefixed, XOR-encoded chunks, which come in two parts.
    val decrypted = Array<String>(8) { "" }
    var index = 0
    var data = ""
    var dataLength = data.length
    var chunkLength = 7
    var position = -1
    var key = 19
    var secondPart = false
    // Each pass decodes one chunk into the next slot and reads the next length character. Running
    // out of the first part switches to the second part, with key 99 and a starting length of 7.
    // Running out of the second part ends the loop.
    while (true) {
      position++
      val chunk = data.substring(position, position + chunkLength)
      decrypted[index++] = cipher.decryptString(key, cipher.prepareChars(chunk))
      position += chunkLength
      if (position < dataLength) {
        chunkLength = data[position].toInt()
      } else if (!secondPart) {
        data = ""
        dataLength = data.length
        chunkLength = 7
        position = -1
        key = 99
        secondPart = true
      } else {
        break
      }
    }
    this.strings = decrypted
    // Elements 0 to 2 are required. Element 3 is added with the optional flag true, so a format
    // may leave it out.
    desc = PluginGeneratedSerialDescriptor(this.strings[4], this , 4).apply {
      addElement(strings[6], false)
      addElement(strings[7], false)
      addElement(strings[1], false)
      addElement(strings[3], true)
    }
  }


  override fun serialize(encoder: Encoder, value: ProductInfo2) {
    val output = encoder.beginStructure(desc)
    ProductInfo2.writeSelf(value, output, desc)
    output.endStructure(desc)
  }

  override fun deserialize(decoder: Decoder): ProductInfo2 {
    var seen = 0
    var first : String? = null
    var second : String? = null
    var third : String? = null
    var fourth : String? = null
    val input = decoder.beginStructure(desc)
    // In sequential mode the three required strings are read directly by index. The fourth value
    // goes through the nullable decode call, so an explicit null is accepted. seen becomes
    // Int.MAX_VALUE, which marks every element as present.
    if (input.decodeSequentially()) {
      first = input.decodeStringElement(desc, 0)
      second = input.decodeStringElement(desc, 1)
      third = input.decodeStringElement(desc, 2)
      fourth = input.decodeNullableSerializableElement(desc, 3, StringSerializer)
      seen = Int.MAX_VALUE
    } else {
      // In this path elements may come in any order and each index sets its own bit. If only
      // elements 0 to 2 arrive, seen = 7, bit 8 stays clear and fourth stays null. Index -1 ends
      // the loop, and any other unknown index throws UnknownFieldException.
      loop@ while (true) {
        when (val index = input.decodeElementIndex(desc)) {
          -1 -> break@loop
          0 -> {
            first = input.decodeStringElement(desc, 0)
            seen = seen or 1
          }
          1 -> {
            second = input.decodeStringElement(desc, 1)
            seen = seen or 2
          }
          2 -> {
            third = input.decodeStringElement(desc, 2)
            seen = seen or 4
          }
          3 -> {
            // The current value of fourth is passed as the previous value, which the decoder may
            // use if the element appears more than once.
            fourth = input.decodeNullableSerializableElement(desc, 3, StringSerializer, fourth)
            seen = seen or 8
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    // The structure is closed before the object is built, so the decoder has finished reading
    // before ProductInfo2 receives the bitmask.
    input.endStructure(desc)
    return ProductInfo2(seen, first, second, third, fourth, null)
  }

}
