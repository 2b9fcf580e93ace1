/*
 * Converts BuildInfo to and from a kotlinx.serialization structured format. Initialisation decodes
 * a private string table and builds the descriptor from it with four required elements. serialize
 * wraps BuildInfo.write in beginStructure and endStructure. deserialize collects the four values
 * plus a presence bitmask and hands them to BuildInfo's hidden constructor, which throws if a
 * required element is absent. The element order must stay the same across the descriptor,
 * childSerializers and both decode paths.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""), level = DeprecationLevel.HIDDEN)
public object BuildInfoSerializer: GeneratedSerializer<BuildInfo> {
    private val desc : SerialDescriptor

  private val strings: Array<String>

  /**
   * Lists one serializer per element, in descriptor order: boolean, string, string, boolean.
   */
  override fun childSerializers(): Array<KSerializer<*>> =  arrayOf<KSerializer<*>>(
            BooleanSerializer,
            StringSerializer,
            StringSerializer,
            BooleanSerializer
            )

  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()
  override val descriptor: SerialDescriptor
    get() = desc

  init{
    // Uses the same scheme as BuildInfo's table decoder, with its own cycle of XOR values and an
    // extra XOR of 66 for chunks shorter than two characters.
    val cipher = object {
      fun decryptString(key: Int, charArray: CharArray): String {
        var i = 0
        while (i < charArray.size) {
          val xorOperand = when (i % 7) {
            0 -> 41
            1 -> 46
            2 -> 22
            3 -> 72
            4 -> 109
            5 -> 97
            else -> 66
          }
          charArray[i] = (charArray[i].toInt() xor key xor xorOperand).toChar()
          i+=1
        }
        return String(charArray).intern()
      }
      fun prepareChars(string: String): CharArray {
        val charArray = string.toCharArray()
        if (charArray.size < 2) {
          charArray[0] = (charArray[0].toInt() xor 66).toChar()
        }
        return charArray
      }
    }
    // Decodes the string table from its length-prefixed, XOR-encoded chunks, which come in two parts.
    val decrypted = Array<String>(8) { "" }
    var index = 0
    var data = ""
    var dataLength = data.length
    var chunkLength = 11
    var position = -1
    var key = 64
    var secondPart = false
    // Each pass decodes one chunk into the next slot and reads the next length character. Running
    // out of the first part switches to the second part, with key 75 and a starting length of 7.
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
        key = 75
        secondPart = true
      } else {
        break
      }
    }
    this.strings = decrypted
    // Table entries supply the serial name and the element names, added in element order 0 to 3.
    // Passing false marks each element as required, so a format expects all four.
    desc = PluginGeneratedSerialDescriptor(this.strings[7], this , 4).apply {
      addElement(strings[5], false)
      addElement(strings[0], false)
      addElement(strings[3], false)
      addElement(strings[1], false)
    }
  }


  override fun serialize(encoder: Encoder, value: BuildInfo) {
    val output = encoder.beginStructure(desc)
    BuildInfo.write(value, output, desc)
    output.endStructure(desc)
  }

  override fun deserialize(decoder: Decoder): BuildInfo {
    var seen = 0
    var enabled = false
    var progressId : String? = null
    var message : String? = null
    var cancellable = false
    val input = decoder.beginStructure(desc)
    // When the decoder reports sequential mode, each element is read by its index in order. seen
    // is then set to Int.MAX_VALUE so that every presence check in BuildInfo passes.
    if (input.decodeSequentially()) {
      enabled = input.decodeBooleanElement(desc, 0)
      progressId = input.decodeStringElement(desc, 1)
      message = input.decodeStringElement(desc, 2)
      cancellable = input.decodeBooleanElement(desc, 3)
      seen = Int.MAX_VALUE
    } else {
      // In this path elements may arrive in any order. Each index sets its own bit (1, 2, 4 or 8),
      // so reading progressId and then enabled gives seen = 3. An index of -1 ends the loop, and
      // any other unknown index throws UnknownFieldException. A repeated element overwrites the
      // earlier value.
      loop@ while (true) {
        when (val index = input.decodeElementIndex(desc)) {
          -1 -> break@loop
          0 -> {
            enabled = input.decodeBooleanElement(desc, 0)
            seen = seen or 1
          }
          1 -> {
            progressId = input.decodeStringElement(desc, 1)
            seen = seen or 2
          }
          2 -> {
            message = input.decodeStringElement(desc, 2)
            seen = seen or 4
          }
          3 -> {
            cancellable = input.decodeBooleanElement(desc, 3)
            seen = seen or 8
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    // The structure is closed before the constructor runs, so a missing-field exception comes only
    // after the decoder has finished reading the object.
    input.endStructure(desc)
    return BuildInfo(seen, enabled, progressId, message, cancellable, null)
  }

}
