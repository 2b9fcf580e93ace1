/*
 * Encodes and decodes KeyValuePair as a structure of two required string elements, the key at
 * index 0 and the value at index 1. serialize leaves the field writes to KeyValuePair.writeSelf.
 * deserialize records the elements it read in a bitmask and passes it to KeyValuePair's checking
 * constructor. Element and type names come from a string table decoded once when the object is
 * initialized.
 */
package com.jetbrains.toolbox.model

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

@Deprecated("This synthesized declaration should not be used directly", ReplaceWith(""), level = DeprecationLevel.ERROR)
public object KeyValuePairSerializer : GeneratedSerializer<KeyValuePair> {
    // Strings are kept encrypted and decoded once when the object is initialized
    private val strings: Array<String?> = decodeStrings()


    public override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    /**
     * The count 2 sizes the descriptor for the two elements added, and false marks each of them as
     * not optional.
     */
    public override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0]!!, this, 2).apply {
        addElement(strings[4]!!, false)
        addElement(strings[5]!!, false)
    }

    public override fun serialize(encoder: Encoder, value: KeyValuePair) {
        val serialDesc = this.descriptor
        val output = encoder.beginStructure(serialDesc)
        KeyValuePair.writeSelf(value, output, serialDesc)
        output.endStructure(serialDesc)
    }

    @Suppress("DEPRECATION_ERROR")
    public override fun deserialize(decoder: Decoder): KeyValuePair {
        val serialDesc = this.descriptor
        var seenFields = 0
        var key: String? = null
        var value: String? = null
        // Whether AppItem.stateMarker returns null picks the path below. With a marker, a
        // sequential read ends decoding and each loop step reads one element. With null, the loop
        // still runs, and reading element 0 goes straight on to element 1 before the loop is left.
        val marker = AppItem.stateMarker()
        val input = decoder.beginStructure(serialDesc)
        var done = false
        if (input.decodeSequentially()) {
            key = input.decodeStringElement(serialDesc, 0)
            value = input.decodeStringElement(serialDesc, 1)
            // All bits are set, so the constructor's field checks pass.
            seenFields = Int.MAX_VALUE
            done = marker != null
        }
        if (!done) {
            loop@ while (true) {
                // -1 means the decoder has no more elements to report.
                when (val index = input.decodeElementIndex(serialDesc)) {
                    -1 -> break@loop
                    0 -> {
                        key = input.decodeStringElement(serialDesc, 0)
                        seenFields = seenFields or 1
                        // without a marker, decoding goes straight on to element 1
                        if (marker != null) continue@loop
                    }
                    // Index 1 falls through to the shared value read after the when.
                    1 -> {}
                    else -> throw UnknownFieldException(index)
                }
                value = input.decodeStringElement(serialDesc, 1)
                seenFields = seenFields or 2
                if (marker == null) break@loop
            }
        }
        input.endStructure(serialDesc)
        // A clear bit makes the constructor throw MissingFieldException; reading only element 0
        // gives seenFields = 1 and fails on the value.
        val keyValuePair = KeyValuePair(seenFields, key, value, null)
        return keyValuePair
    }

    public override fun childSerializers(): Array<KSerializer<*>> {
        // One string serializer per element, in descriptor order.
        return arrayOf<KSerializer<*>>(StringSerializer, StringSerializer)
    }

    private fun decodeStrings(): Array<String?> {
        val result = arrayOfNulls<String>(6)
        var count = 0
        var data = ""
        var length = data.length
        var chunkLength = 26
        var index = -1
        var key = 9
        var lastSegment = false
        // Uses the same chunk walk as KeyValuePair's decoder: the character after each chunk gives
        // the next length, and a second segment with its own key follows before the loop ends.
        while (true) {
            index++
            result[count++] = decrypt(key, prepare(data.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < length) {
                chunkLength = data[index].code
                continue
            }
            if (lastSegment) {
                break
            }
            data = ""
            length = data.length
            chunkLength = 3
            index = -1
            key = 30
            lastSegment = true
        }
        return result
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        // A chunk of one character gets an extra XOR first.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x72).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 74
                1 -> 77
                2 -> 48
                3 -> 26
                4 -> 43
                5 -> 107
                else -> 114
            }
            // The mask is chosen by position modulo 7 and combined with the segment key.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
