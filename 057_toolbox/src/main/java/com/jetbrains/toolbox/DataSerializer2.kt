/*
 * Serializes and deserializes ResultMessage as a structure with one element, a ToolboxItem handled
 * by ItemStateSerializer. Loading the object first decodes a five-entry string table, then builds
 * the descriptor from entries 4 and 1, so the table must be filled before those lines run.
 * serialize hands the fields to ResultMessage.write$Self between beginStructure and endStructure.
 * deserialize reads element 0 and rebuilds the message with a bit mask of the elements it saw.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ItemStateSerializer
import com.jetbrains.toolbox.model.ToolboxItem
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@InternalSerializationApi
@Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""))
object DataSerializer2 : GeneratedSerializer<ResultMessage> {
  private val strings: Array<String> = Array(5) { "" }
  override val descriptor: SerialDescriptor

  init {
    // Decodes the string table from two packed segments
    var i = 0
    var s = ""
    var length = s.length
    var chunkLength = '\u0007'
    var pos = -1
    l2@while (true) {
      // Every chunk of the first segment, starting at length 7, is decoded with seed 72, because
      // continue@l2 resets the seed on each pass.
      var seed = 72
      pos++
      var chunk = s.substring(pos, pos + chunkLength.code)
      var j = -1
      while (true) {
        val decoded = decodeString(seed, splitChars(chunk))
        when (j) {
          0 -> {
            strings[i++] = decoded
            pos += chunkLength.code
            if (pos >= length) break@l2
            chunkLength = s[pos]
          }
          else -> {
            strings[i++] = decoded
            pos += chunkLength.code
            if (pos < length) {
              chunkLength = s[pos]
              continue@l2
            } else {
              s = ""
              length = s.length
              chunkLength = '\u0005'
              pos = -1
            }
          }
        }
        // Reached only after the first segment runs out. From here each chunk of the second
        // segment, starting at length 5, is decoded with seed 104 until break@l2.
        seed = 104
        j = 0
        pos++
        chunk = s.substring(pos, pos + chunkLength.code)
      }
    }
    // The element count of 1 must match childSerializers, which returns one serializer for index
    // 0.
    val serialDescriptor = PluginGeneratedSerialDescriptor(strings[4], DataSerializer2, 1)
    serialDescriptor.addElement(strings[1], false)
    descriptor = serialDescriptor
  }

  override fun typeParametersSerializers(): Array<KSerializer<*>> {
    return super.typeParametersSerializers()
  }

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(ItemStateSerializer)
  override fun serialize(encoder: Encoder, `value`: ResultMessage) {
    val serialDesc = descriptor
    val output = encoder.beginStructure(serialDesc)
    ResultMessage.`write$Self`(`value`, output, serialDesc)
    output.endStructure(serialDesc)
  }

  override fun deserialize(decoder: Decoder): ResultMessage {
    val descriptors = Message.descriptors
    val descriptorsRef = descriptors
    val serialDesc = descriptor
    var bitMask = 0
    var item: ToolboxItem? = null
    val `input` = decoder.beginStructure(serialDesc)
    run {
      // In sequential mode the decoder supplies element 0 without index lookups, and the mask is
      // set to all ones instead of per-field bits.
      if (`input`.decodeSequentially()) {
        item = `input`.decodeSerializableElement(serialDesc, 0, ItemStateSerializer)
        bitMask = Int.MAX_VALUE
        if (descriptorsRef == null) return@run
      }
      while (true) {
        // decodeElementIndex returns -1 when the structure ends. Index 0 is the item, and any
        // other index is rejected with UnknownFieldException.
        val index: Int = `input`.decodeElementIndex(serialDesc)
        when (index) {
          -1 -> break
          0 -> {
            // The earlier item is passed as the previous value when element 0 appears again. Bit 0
            // then records the field, so a single read leaves the mask at 1.
            item = `input`.decodeSerializableElement(serialDesc, 0, ItemStateSerializer, item)
            bitMask = bitMask or (1 shl 0)
            if (descriptorsRef != null) break
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    `input`.endStructure(serialDesc)
    return ResultMessage(bitMask, item, null)
  }

  private fun splitChars(str: String): CharArray {
    val chars = str.toCharArray()
    if (chars.size < 2) {
      // Single-char chunks get their first char XORed with 70 before the positional XOR.
      chars[0] = (chars[0].code xor 70).toChar()
    }
    return chars
  }

  // XORs each char with the seed and a key picked by position
  private fun decodeString(decodeIndex: Int, chars: CharArray): String {
    val length = chars.size
    var index = 0
    while ((length > index)) {
      val ch = chars[index]
      val key = when (index % 7) {
        0 -> 121
        1 -> 33
        2 -> 64
        3 -> 77
        4 -> 20
        5 -> 103
        else -> 70
      }
      // With seed 72 the first position XORs by 72 xor 121 = 49, and the seven keys repeat from
      // index 7.
      val decoded: Int = ch.code xor (decodeIndex xor key)
      chars[index] = decoded.toChar()
      index++
    }
    return String(chars).intern()
  }
}
