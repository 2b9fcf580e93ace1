/*
 * Serializes DataEvent as a three-element structure with key at index 0, value at 1 and level at
 * 2; that order must match childSerializers and writeSelf. The descriptor is built once at object
 * initialisation from element names produced by xorChars and decodeString. serialize hands element
 * writing to DataEvent.writeSelf. deserialize reads elements in either sequential or indexed order
 * and tracks which ones arrived, so defaults can fill the rest.
 */
package com.jetbrains.toolbox.model

import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer
import com.jetbrains.toolbox.emptyJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object IntOptionEntrySerializer : GeneratedSerializer<DataEvent> {
  override val descriptor: SerialDescriptor

  init {
    // Three elements are declared. The key is required (false), while value and level are optional
    // (true), so they may be absent on input.
    val pluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor(decodeString(16, xorChars("%)\u0014\u001F#d")), this, 3)
    pluginGeneratedSerialDescriptor.addElement(decodeString(3, xorChars("}rq{\ns\u0004")), false)
    pluginGeneratedSerialDescriptor.addElement(decodeString(2, xorChars("{{v>k}=X\u0007h")), true)
    pluginGeneratedSerialDescriptor.addElement(decodeString(9, xorChars("\u0003\u000F\u001Bbq\u0001\n")), true)
    descriptor = pluginGeneratedSerialDescriptor
  }

  override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(StringSerializer, JsonObjectSerializer, IntSerializer)

  override fun serialize(encoder: Encoder, value: DataEvent) {
    val serialDesc = descriptor
    val output = encoder.beginStructure(serialDesc)
    DataEvent.writeSelf(value, output, serialDesc)
    output.endStructure(serialDesc)
  }

  override fun deserialize(decoder: Decoder): DataEvent {
    val serialDesc = descriptor
    var key: String? = null
    var value: JsonObject? = null
    var level = 0
    // Bit mask of the elements read so far: 1 is key, 2 is value, 4 is level.
    var local = 0
    val input = decoder.beginStructure(serialDesc)
    if (input.decodeSequentially()) {
      key = input.decodeStringElement(serialDesc, 0)
      value = input.decodeSerializableElement(serialDesc, 1, JsonObjectSerializer)
      level = input.decodeIntElement(serialDesc, 2)
      // Sequential decoding supplies every element, so all mask bits are set.
      local = Int.MAX_VALUE
    }
    else {
      var flag = true
      while (flag) {
        val i = input.decodeElementIndex(serialDesc)
        when (i) {
          0 -> { key = input.decodeStringElement(serialDesc, 0)
                 local = local or 1 }
          // The value decoded earlier is passed as the previous value in case this index repeats.
          1 -> { value = input.decodeSerializableElement(serialDesc, 1, JsonObjectSerializer, value)
                 local = local or 2 }
          2 -> { level = input.decodeIntElement(serialDesc, 2)
                 local = local or 4 }
          CompositeDecoder.DECODE_DONE -> flag = false
          else -> throw UnknownFieldException(i)
        }
      }
    }
    input.endStructure(serialDesc)
    if (local and 1 == 0) throw MissingFieldException(serialDesc.getElementName(0))
    // For example, input holding only key gives local = 1, so value becomes emptyJson() and level
    // becomes 1.
    return DataEvent(key!!, value ?: emptyJson(), if (local and 4 != 0) level else 1)
  }

  // Single-char strings get their first char flipped before decoding
  private fun xorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x21).toChar()
    }
    return chars
  }

  // XORs each char with the key and a repeating 7-entry mask
  private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The mask cycles by position: with key 3, index 8 gives i % 7 = 1 and mask 60, so the char
      // is xored with 3 xor 60 = 63.
      val mask = when (i % 7) {
        0 -> 38
        1 -> 60
        2 -> 1
        3 -> 20
        4 -> 54
        5 -> 83
        else -> 33
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // The result is interned, so equal names share one String instance.
    return String(chars).intern()
  }
}
