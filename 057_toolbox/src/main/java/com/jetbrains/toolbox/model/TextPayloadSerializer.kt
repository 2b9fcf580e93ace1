/*
 * Converts TextPayload to and from a structure with one optional string element. The string table
 * is built first, because lookupStrings is declared before the init block that reads it. serialize
 * hands the writing to TextPayload.write. deserialize reads the single element, either
 * sequentially or by index, and notes in a mask whether it arrived. The companion's serializer()
 * returns this object.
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

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""), level = DeprecationLevel.HIDDEN)
object TextPayloadSerializer : GeneratedSerializer<TextPayload> {
    private val lookupStrings: Array<String> = buildLookups()
    override val descriptor: SerialDescriptor

    init {
        // The descriptor gets its name from table entry 0 and has exactly one element.
        val serialDesc = PluginGeneratedSerialDescriptor(lookupStrings[0], this, 1)
        // Element 0 is marked optional (true), which lets write omit it when it holds the default.
        serialDesc.addElement(lookupStrings[3], true)
        descriptor = serialDesc
    }

    // Unpacks the encoded string table: two blobs of length-prefixed segments, each XOR-decoded with its own key.
    private fun buildLookups(): Array<String> {
        val ss = arrayOfNulls<String>(5)
        var i = 0
        var tmp = ""
        var tmpLen = tmp.length
        // The first segment is 26 chars long, and later lengths come from the char after each
        // segment.
        var segmentLength = 26
        var pos = -1
        var key = 105
        var lastBlob = false
        while (true) {
            pos++
            ss[i++] = decryptString(key, decodeChars(tmp.substring(pos, pos + segmentLength)))
            pos += segmentLength
            if (pos < tmpLen) {
                segmentLength = tmp[pos].code
                continue
            }
            if (lastBlob) {
                break
            }
            tmp = ""
            tmpLen = tmp.length
            // The second blob starts with a 6-char segment and uses key 2 instead of 105. lastBlob
            // stops the loop after this blob.
            segmentLength = 6
            pos = -1
            key = 2
            lastBlob = true
        }
        @Suppress("UNCHECKED_CAST")
        return ss as Array<String>
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Element 0 is a plain, non-nullable string, matching the descriptor's single element.
        return arrayOf<KSerializer<*>>(StringSerializer)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: TextPayload) {
        val serialDesc = descriptor
        val output = encoder.beginStructure(serialDesc)
        // TextPayload.write may write nothing, but begin and end still frame an empty structure.
        TextPayload.write(value, output, serialDesc)
        output.endStructure(serialDesc)
    }

    override fun deserialize(decoder: Decoder): TextPayload {
        // Bit 1 records that element 0 was read. It stays 0 when the input omits value.
        var readAll = 0
        var value: String? = null
        val serialDesc: SerialDescriptor = descriptor
        val input = decoder.beginStructure(serialDesc)
        if (input.decodeSequentially()) {
            value = input.decodeStringElement(serialDesc, 0)
            // All bits set makes the TextPayload constructor keep the decoded value.
            readAll = Int.MAX_VALUE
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
                        value = input.decodeStringElement(serialDesc, 0)
                        readAll = readAll or 1
                    }
                    else -> {
                        // Any index besides DECODE_DONE and 0 is unknown to this one-element
                        // descriptor, so decoding fails.
                        throw UnknownFieldException(decodeElementIndex)
                    }
                }
            }
        }
        input.endStructure(serialDesc)
        // If readAll is still 0, the constructor ignores the null value and uses the default.
        return TextPayload(readAll, value, null)
    }

    private fun decodeChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            // A one-char segment is XORed with 101 before decryptString runs.
            cs[0] = (cs[0].code xor 101).toChar()
        }
        return cs
    }

    private fun decryptString(key: Int, cs: CharArray): String {
        var idx = 0
        while (idx < cs.size) {
            // The per-position value cycles every 7 chars. For example, index 7 gives 7 % 7 = 0,
            // which selects 95, combined with the blob's key.
            val xorKey = when (idx % 7) {
                0 -> 95
                1 -> 108
                2 -> 68
                3 -> 29
                4 -> 94
                5 -> 81
                else -> 101
            }
            cs[idx] = (cs[idx].code xor (key xor xorKey)).toChar()
            idx += 1
        }
        return (String(cs) as java.lang.String).intern()
    }
}
