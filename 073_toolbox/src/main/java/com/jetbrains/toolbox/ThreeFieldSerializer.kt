/*
 * Reads and writes ApplySettingsModel as a structure of two string elements followed by an
 * AppSettings element that AppSettingsSerializer2 handles. Serializing hands all field writing to
 * ApplySettingsModel.write between the begin and end of the structure. Deserializing reads the
 * elements either in fixed order or by index, and records which ones arrived in a bitmask that it
 * passes to the model's constructor. The descriptor's names come from a decoded string table,
 * which must be filled before the init block builds the descriptor.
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
import com.jetbrains.toolbox.serialization.AppSettings
import com.jetbrains.toolbox.serialization.AppSettingsSerializer2

object ThreeFieldSerializer : GeneratedSerializer<ApplySettingsModel> {
    public override val descriptor: SerialDescriptor
        get() = _descriptor
    /**
     * This is assigned only in the init block. That works because the strings initializer appears
     * earlier in the body and so runs first.
     */
    private val _descriptor: SerialDescriptor
    public override fun serialize(encoder: Encoder, obj: ApplySettingsModel) {
        // The write must sit between beginStructure and endStructure on the same descriptor, or
        // the encoder's structure would be left open.
        val output = encoder.beginStructure(_descriptor)
        ApplySettingsModel.write(obj, output, _descriptor)
        output.endStructure(_descriptor)
    }
    public override fun deserialize(decoder: Decoder): ApplySettingsModel {
        var fieldsMask = 0
        var version: String? = null
        var environment: String? = null
        var settings: AppSettings? = null
        val input = decoder.beginStructure(_descriptor)
        // In sequential mode the format promises every element in declared order. Indices 0, 1 and
        // 2 are read directly, and the mask is set to all ones to mark every field as present.
        if (input.decodeSequentially()) {
            version = input.decodeStringElement(_descriptor, 0)
            environment = input.decodeStringElement(_descriptor, 1)
            settings = input.decodeSerializableElement(_descriptor, 2, AppSettingsSerializer2)
            fieldsMask = Integer.MAX_VALUE
        } else {
            while (true) {
                // An index of -1 means the structure has ended. Each known index sets its own bit:
                // 0 sets 1, 1 sets 2, and 2 sets 4. For example, if only version and settings
                // arrive, the mask is 5.
                val index = input.decodeElementIndex(_descriptor)
                if (index == -1) {
                    break
                } else when (index) {
                    0 -> {
                        version = input.decodeStringElement(_descriptor, 0)
                        fieldsMask = fieldsMask or 1
                    }
                    1 -> {
                        environment = input.decodeStringElement(_descriptor, 1)
                        fieldsMask = fieldsMask or 2
                    }
                    2 -> {
                        // Any settings value already read is passed back as the previous value in
                        // case the element appears again.
                        settings = input.decodeSerializableElement(_descriptor, 2, AppSettingsSerializer2, settings)
                        fieldsMask = fieldsMask or 4
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(_descriptor)
        // A field that never arrived stays null, and its bit stays clear in the mask given to the
        // constructor.
        return ApplySettingsModel(fieldsMask, version, environment, settings, null)
    }
    public override fun childSerializers(): Array<KSerializer<*>> {
        // The order here must match the element indices in the descriptor: two string serializers,
        // then AppSettingsSerializer2 at index 2.
        return arrayOf(StringSerializer, StringSerializer, AppSettingsSerializer2)
    }

  // The string table is packed in two segments, each decoded with its own key;
  // the length of every further chunk is stored in the character before it.
  private val strings: Array<String> = run {
    // There are seven slots, and the init block reads indices 1, 3, 5 and 6. The key scheme is the
    // same as in the other serializers, but with this file's own lengths and keys.
    val table = arrayOfNulls<String>(7)
    var count = 0
    var packed = ""
    var length = packed.length
    var chunkLength = 7
    var offset = -1
    var key = 102
    var lastSegment = false
    while (true) {
      offset++
      table[count++] = packed.substring(offset, offset + chunkLength).decrypt(key)
      offset += chunkLength
      if (offset < length) {
        chunkLength = packed[offset].code
        continue
      }
      if (lastSegment) {
        break
      }
      packed = ""
      length = packed.length
      chunkLength = 7
      offset = -1
      key = 60
      lastSegment = true
    }
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
  }

 /**
  * The characters are XORed with the key combined with a seven-value cycle picked by i % 7, and a
  * one-character string gets an extra fixed XOR first.
  */
 private fun String.decrypt(key: Int): String = toCharArray().let { str ->
  if (str.size < 2) {
	str[0] = (str[0].code xor 2).toChar()
  }
  for (i in str.indices) {
	str[i] = (str[i].code xor (key xor arrayOf(113, 92, 12, 127, 106, 92, 2)[i % 7])).toChar()
  }
  String(str)
}.intern()

 init {
	// The descriptor gets a serial name and a count of three elements. The elements are added in
	// index order, and false marks each one as not optional.
	_descriptor = PluginGeneratedSerialDescriptor(strings[3], this, 3).also {
  it.addElement(strings[5], false)
  it.addElement(strings[6], false)
  it.addElement(strings[1], false)
}
}
}
