/*
 * Encodes and decodes KeyValuePairWrapper as two optional, nullable elements: a string at index 0
 * and a KeyValuePair at index 1, which KeyValuePairSerializer handles. serialize leaves the field
 * writes to KeyValuePairWrapper.write. deserialize collects both values and a bitmask of the
 * elements it met, then passes all three to the wrapper's constructor. Descriptor names come from
 * a string table decoded once when the object is initialized.
 */
package com.jetbrains.toolbox.model

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.a.nullable
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

@Deprecated("This synthesized declaration should not be used directly", ReplaceWith(""), level = DeprecationLevel.ERROR)
public object KeyValuePairWrapperSerializer : GeneratedSerializer<KeyValuePairWrapper> {
    // Strings are kept encrypted and decoded once when the object is initialized
    private val strings: Array<String?> = decodeStrings()


    public override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    /**
     * Both elements are flagged optional with true, unlike the required ones in
     * KeyValuePairSerializer.
     */
    public override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[4]!!, this, 2).apply {
        addElement(strings[1]!!, true)
        addElement(strings[0]!!, true)
    }

    public override fun serialize(encoder: Encoder, value: KeyValuePairWrapper) {
        val serialDesc = this.descriptor
        val output = encoder.beginStructure(serialDesc)
        KeyValuePairWrapper.write(value, output, serialDesc)
        output.endStructure(serialDesc)
    }

    @Suppress("DEPRECATION_ERROR")
    public override fun deserialize(decoder: Decoder): KeyValuePairWrapper {
        val serialDesc = this.descriptor
        var seenFields = 0
        var text: String? = null
        // A non-null marker lets a sequential read finish at once and makes the loop read one
        // element per step. With null, the loop still runs, and element 0 is followed straight
        // away by element 1.
        val marker = AppItem.stateMarker()
        var pair: KeyValuePair? = null
        val input = decoder.beginStructure(serialDesc)
        var done = false
        // On this path seenFields gets every bit set, which marks both elements as present.
        if (input.decodeSequentially()) {
            text = input.b(serialDesc, 0, StringSerializer) as String?
            pair = input.b(serialDesc, 1, KeyValuePairSerializer) as KeyValuePair?
            seenFields = Int.MAX_VALUE
            done = marker != null
        }
        if (!done) {
            loop@ while (true) {
                when (val index = input.decodeElementIndex(serialDesc)) {
                    -1 -> break@loop
                    0 -> {
                        // The value from any earlier read of element 0 is passed in as the last
                        // argument.
                        text = input.b(serialDesc, 0, StringSerializer, text) as String?
                        seenFields = seenFields or 1
                        // without a marker, decoding goes straight on to element 1
                        if (marker != null) continue@loop
                    }
                    1 -> {}
                    else -> throw UnknownFieldException(index)
                }
                pair = input.b(serialDesc, 1, KeyValuePairSerializer, pair) as KeyValuePair?
                seenFields = seenFields or 2
                if (marker == null) break@loop
            }
        }
        input.endStructure(serialDesc)
        // The bitmask goes to the wrapper unchanged: reading only index 1 gives 2, and reading
        // both gives 3.
        return KeyValuePairWrapper(seenFields, text, pair, null)
    }

    @Suppress("DEPRECATION_ERROR")
    public override fun childSerializers(): Array<KSerializer<*>> {
        // Both child serializers are wrapped as nullable, which matches the String? and
        // KeyValuePair? casts in deserialize.
        return arrayOf<KSerializer<*>>(StringSerializer.nullable, KeyValuePairSerializer.nullable)
    }

    private fun decodeStrings(): Array<String?> {
        val result = arrayOfNulls<String>(6)
        var count = 0
        var data = ""
        var length = data.length
        var chunkLength = 4
        var index = -1
        var key = 31
        var lastSegment = false
        // Each chunk's length comes from the character after the previous chunk. After the first
        // segment, one more segment with its own key and starting length is read, and then the
        // loop ends.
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
            chunkLength = 26
            index = -1
            key = 56
            lastSegment = true
        }
        return result
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        // A chunk of one character gets an extra XOR before decrypting.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x48).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 61
                1 -> 71
                2 -> 50
                3 -> 97
                4 -> 126
                5 -> 85
                else -> 72
            }
            // The mask is chosen by position modulo 7 and combined with the segment key, so the
            // pattern repeats every seven characters.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
