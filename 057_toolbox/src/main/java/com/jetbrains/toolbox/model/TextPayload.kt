/*
 * Holds one text value, empty by default, that can be encoded and decoded by
 * TextPayloadSerializer. The companion builds a string table when first accessed and exposes
 * companionInstance for serializer lookup. It also provides write, which the serializer calls
 * between beginning and ending a structure. After decoding, the serializer builds the object
 * through the second constructor, where a bit mask says whether value was read. equals and
 * hashCode both depend only on value, so equal objects hash alike.
 */
package com.jetbrains.toolbox.model

import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.SerializationConstructorMarker

@Serializable
class TextPayload(
    var value: String = ""
) {
    /**
     * If bit 1 of seen1 is set, the decoded value is used; otherwise the empty default is used.
     * For example, seen1 = 0 gives a payload with the default value, while Int.MAX_VALUE from
     * sequential decoding keeps the decoded one.
     */
    @Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""), level = DeprecationLevel.HIDDEN)
    constructor(seen1: Int, value: String?, serializationConstructorMarker: SerializationConstructorMarker?) :
        this(if ((seen1 and 1) != 0) value as String else "")

    companion object {
        private val lookupStrings: Array<String> = buildLookups()

        // Holder object whose serializer() returns TextPayloadSerializer.
        @JvmField
        val companionInstance: TextPayloadCompanion = TextPayloadCompanion(null)

        @JvmStatic
        fun write(`self$write`: TextPayload, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // The element is skipped when it equals the default, unless the encoder asks for
            // defaults. TextPayload() with defaults off writes nothing, so decoding leaves bit 1
            // clear and the constructor restores the same default.
            if (`self$write`.value != "" || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeStringElement(serialDesc, 0, `self$write`.value)
            }
        }

        // Unpacks the encoded string table: two blobs of length-prefixed segments, each XOR-decoded with its own key.
        private fun buildLookups(): Array<String> {
            val ss = arrayOfNulls<String>(6)
            var i = 0
            var tmp = ""
            var tmpLen = tmp.length
            var segmentLength = 7
            var pos = -1
            var key = 18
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
                // The second blob's first segment length is the space character's code, 32.
                segmentLength = ' '.code
                pos = -1
                key = 72
                lastBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            return ss as Array<String>
        }

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // A one-char segment is XORed with 35 before decryptString's pass.
                cs[0] = (cs[0].code xor 35).toChar()
            }
            return cs
        }

        private fun decryptString(key: Int, cs: CharArray): String {
            var idx = 0
            while (idx < cs.size) {
                val xorKey = when (idx % 7) {
                    0 -> 35
                    1 -> 43
                    2 -> 83
                    3 -> 36
                    4 -> 74
                    5 -> 109
                    else -> 35
                }
                cs[idx] = (cs[idx].code xor (key xor xorKey)).toChar()
                idx += 1
            }
            return (String(cs) as java.lang.String).intern()
        }
    }

    override fun toString(): String {
        // Reading lookupStrings goes through the companion, so its table is already built when
        // this runs.
        return StringBuilder().append(lookupStrings[4]).append(value).append("").toString()
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // Identity is checked first. Otherwise the objects are equal only if other is a
        // TextPayload with an equal value, which matches hashCode.
        if (this !== other) {
            if (other is TextPayload) {
                if (value == other.value) {
                    return true
                }
            }
            return false
        }
        return true
    }
}
