/*
 * Converts EntryData to and from a structured encoding with four string elements: the first three
 * are optional and nullable, and the last is required. The descriptor's name and element names
 * come from a string table built when the object initializes. Kotlin runs property initializers
 * and init blocks in declaration order, so lookupStrings is filled before the init block reads it.
 * serialize hands the writing to EntryData.write. deserialize reads elements either in fixed order
 * or by index, records which ones arrived in a bit mask, and passes that mask to the EntryData
 * constructor.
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

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""), level = DeprecationLevel.HIDDEN)
object EntryDataSerializer : GeneratedSerializer<EntryData> {
    private val lookupStrings: Array<String> = buildLookups()
    override val descriptor: SerialDescriptor

    init {
        // The third argument, 4, is the element count. The addElement calls below assign indices 0
        // to 3 in call order, and those indices must match childSerializers and the indices used
        // in deserialize.
        val serialDesc = PluginGeneratedSerialDescriptor(lookupStrings[3], this, 4)
        serialDesc.addElement(lookupStrings[7], true)
        serialDesc.addElement(lookupStrings[5], true)
        serialDesc.addElement(lookupStrings[6], true)
        // Only element 3 is marked non-optional (false), so it is the one element the descriptor
        // declares as required.
        serialDesc.addElement(lookupStrings[1], false)
        descriptor = serialDesc
    }

    // Unpacks the encoded string table: two blobs of length-prefixed segments, each XOR-decoded with its own key.
    private fun buildLookups(): Array<String> {
        val ss = arrayOfNulls<String>(8)
        var i = 0
        var tmp = ""
        var tmpLen = tmp.length
        // The first segment's length is fixed here at 7. Every later length is read from the
        // character that follows a segment.
        var segmentLength = 7
        var pos = -1
        var key = 45
        var lastBlob = false
        while (true) {
            pos++
            ss[i++] = decryptString(key, decodeChars(tmp.substring(pos, pos + segmentLength)))
            pos += segmentLength
            if (pos < tmpLen) {
                // The code of this char gives the next segment's length. pos stays on that length
                // char, and the pos++ at the top of the loop steps past it.
                segmentLength = tmp[pos].code
                continue
            }
            if (lastBlob) {
                break
            }
            // The switch to the second blob happens only once, because lastBlob ends the loop when
            // that blob runs out. i keeps counting, so the second blob's strings follow the first
            // blob's in ss.
            tmp = ""
            tmpLen = tmp.length
            segmentLength = 3
            pos = -1
            key = 19
            lastBlob = true
        }
        @Suppress("UNCHECKED_CAST")
        return ss as Array<String>
    }

    /**
     * The order matches the descriptor indices: nullable string serializers for elements 0 to 2,
     * then a plain string serializer for the required element 3.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer
        )
    }

    /**
     * Uses the interface default; EntryData is used here without type arguments.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: EntryData) {
        val serialDesc = descriptor
        // EntryData.write must run between beginStructure and endStructure on the same descriptor.
        val output = encoder.beginStructure(serialDesc)
        EntryData.write(value, output, serialDesc)
        output.endStructure(serialDesc)
    }

    override fun deserialize(decoder: Decoder): EntryData {
        // Bit n of seen1 is set once element n is read. For example, input holding only elements 0
        // and 3 gives 1 or 8 = 9.
        var seen1 = 0
        var text: String? = null
        var description: String? = null
        var tag: String? = null
        var shortCommit: String? = null
        val serialDesc: SerialDescriptor = descriptor
        val input = decoder.beginStructure(serialDesc)
        // In sequential mode the decoder supplies every element in index order, so the index loop
        // is skipped.
        if (input.decodeSequentially()) {
            text = input.decodeNullableSerializableElement(serialDesc, 0, StringSerializer)
            description = input.decodeNullableSerializableElement(serialDesc, 1, StringSerializer)
            tag = input.decodeNullableSerializableElement(serialDesc, 2, StringSerializer)
            shortCommit = input.decodeStringElement(serialDesc, 3)
            // With all bits set, every element counts as present.
            seen1 = Int.MAX_VALUE
        } else {
            var input_done = false
            while (!input_done) {
                val decodeElementIndex = input.decodeElementIndex(serialDesc)
                val DECODE_DONE = -1
                when (decodeElementIndex) {
                    DECODE_DONE -> {
                        input_done = true
                    }
                    0 -> {
                        // The value read so far is passed in as the previous value for this
                        // element.
                        text = input.decodeNullableSerializableElement(serialDesc, 0, StringSerializer, text)
                        seen1 = seen1 or 1
                    }
                    1 -> {
                        description = input.decodeNullableSerializableElement(serialDesc, 1, StringSerializer, description)
                        seen1 = seen1 or 2
                    }
                    2 -> {
                        tag = input.decodeNullableSerializableElement(serialDesc, 2, StringSerializer, tag)
                        seen1 = seen1 or 4
                    }
                    3 -> {
                        shortCommit = input.decodeStringElement(serialDesc, 3)
                        seen1 = seen1 or 8
                    }
                    else -> {
                        // Any index other than DECODE_DONE and 0 to 3 is not in the descriptor, so
                        // decoding stops with an exception.
                        throw UnknownFieldException(decodeElementIndex)
                    }
                }
            }
        }
        input.endStructure(serialDesc)
        // The mask is passed on unchanged, and this method does not itself reject input that lacks
        // element 3. The trailing null fills the marker parameter.
        return EntryData(seen1, text, description, tag, shortCommit, null)
    }

    private fun decodeChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            // A one-char segment gets an extra XOR with 24 before decryptString applies its own
            // pass.
            cs[0] = (cs[0].code xor 24).toChar()
        }
        return cs
    }

    private fun decryptString(key: Int, cs: CharArray): String {
        var idx = 0
        while (idx < cs.size) {
            // The per-position value repeats every 7 chars. For example, index 8 gives 8 % 7 = 1,
            // which selects 118, and with key 45 the char is XORed with 45 xor 118 = 91.
            val xorKey = when (idx % 7) {
                0 -> 116
                1 -> 118
                2 -> 85
                3 -> 36
                4 -> 38
                5 -> 82
                else -> 24
            }
            cs[idx] = (cs[idx].code xor (key xor xorKey)).toChar()
            idx += 1
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return (String(cs) as java.lang.String).intern()
    }
}
