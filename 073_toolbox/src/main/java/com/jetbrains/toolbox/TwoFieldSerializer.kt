/*
 * Reads and writes DowngradeApplication as a structure of two string elements, pluginId and
 * channelId. Serializing hands the writing to DowngradeApplication.write inside a begin/end
 * structure pair. Deserializing follows the same sequential-or-indexed scheme as the other
 * generated serializers, and builds a bitmask of the fields it received. The descriptor is built
 * in init from a decoded string table that is declared before the init block.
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

object TwoFieldSerializer : GeneratedSerializer<DowngradeApplication> {
    public override val descriptor: SerialDescriptor
        get() = _descriptor
    /**
     * This is set only in the init block, which runs after the strings initializer because of
     * their order in the body.
     */
    private val _descriptor: SerialDescriptor
    public override fun serialize(encoder: Encoder, obj: DowngradeApplication) {
        val output = encoder.beginStructure(_descriptor)
        DowngradeApplication.write(obj, output, _descriptor)
        output.endStructure(_descriptor)
    }
    public override fun deserialize(decoder: Decoder): DowngradeApplication {
        var fieldsMask = 0
        var pluginId: String? = null
        var channelId: String? = null
        val input = decoder.beginStructure(_descriptor)
        if (input.decodeSequentially()) {
            pluginId = input.decodeStringElement(_descriptor, 0)
            channelId = input.decodeStringElement(_descriptor, 1)
            // In sequential mode both elements are guaranteed to be present, so the mask is set to
            // all ones.
            fieldsMask = Integer.MAX_VALUE
        } else {
            while (true) {
                // A -1 index ends the loop. Index 0 sets bit 1 and index 1 sets bit 2, so
                // receiving only channelId gives a mask of 2.
                val idx = input.decodeElementIndex(_descriptor)
                if (idx == -1) {
                    break
                } else when (idx) {
                    0 -> {
                        pluginId = input.decodeStringElement(_descriptor, 0)
                        fieldsMask = fieldsMask or 1
                    }
                    1 -> {
                        channelId = input.decodeStringElement(_descriptor, 1)
                        fieldsMask = fieldsMask or 2
                    }
                    else -> throw UnknownFieldException(idx)
                }
            }
        }
        input.endStructure(_descriptor)
        // A missing field stays null, and its bit stays clear in the mask passed to the
        // constructor.
        return DowngradeApplication(fieldsMask, pluginId, channelId, null)
    }
    public override fun childSerializers(): Array<KSerializer<*>> {
        // The entries line up with descriptor indices 0 and 1, and both are plain strings.
        return arrayOf(StringSerializer, StringSerializer)
    }

  // The string table is packed in two segments, each decoded with its own key;
  // the length of every further chunk is stored in the character before it.
  private val strings: Array<String> = run {
    // There are six slots, and the init block uses indices 0, 4 and 5. Decoding works as in the
    // other files, but with the keys 98 and 42.
    val table = arrayOfNulls<String>(6)
    var count = 0
    var packed = ""
    var length = packed.length
    var chunkLength = 7
    var offset = -1
    var key = 98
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
      key = 42
      lastSegment = true
    }
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
  }

 /**
  * The characters are XORed with the key combined with the seven-value cycle at i % 7, and a
  * one-character string gets an extra fixed XOR first.
  */
 private fun String.decrypt(key: Int): String = toCharArray().let { str ->
  if (str.size < 2) {
	str[0] = (str[0].code xor 92).toChar()
  }
  for (i in str.indices) {
	str[i] = (str[i].code xor (key xor arrayOf(108, 35, 78, 42, 67, 1, 92)[i % 7])).toChar()
  }
  String(str)
}.intern()

 init {
	// The serial name comes from slot 5, and the two required elements are added in index order to
	// match the deserialize indices.
	_descriptor = PluginGeneratedSerialDescriptor(strings[5], this, 2).also {
  it.addElement(strings[4], false)
  it.addElement(strings[0], false)
}
}
}
