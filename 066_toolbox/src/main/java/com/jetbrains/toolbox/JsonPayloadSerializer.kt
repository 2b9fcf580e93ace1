/*
 * Reads and writes SetDefaultOpenItemRequest as a two-element structure. Element 0 is a string
 * field, held as id, and element 1 is a JsonObject, held as params and handled through
 * JsonObjectSerializer. serialize hands the field writing to SetDefaultOpenItemRequest.write,
 * between encoder.b and out.a on the same descriptor. deserialize records each field it reads in a
 * seen bitmask and passes that mask to the request constructor. The structure and element names
 * come from the private strings getter, which runs while descriptor is being initialised.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    level = DeprecationLevel.HIDDEN,
)
object JsonPayloadSerializer : HJ<SetDefaultOpenItemRequest> {
    /**
     * The element count 2 must agree with the two a(...) calls below and with the indices 0 and 1
     * that deserialize accepts. Each call passes false for its element.
     */
    override val descriptor: GB = H5(
        strings[0],
        this,
        2,
    ).apply {
        a(
            strings[1],
            false,
        )
        a(
            strings[2],
            false,
        )
    }

    /**
     * Listed in element order, so index 0 pairs with Il.b and index 1 with JsonObjectSerializer,
     * the same pairing deserialize uses.
     */
    override fun a(): Array<Gj<*>> = arrayOf<Gj<*>>(
        Il.b,
        JsonObjectSerializer,
    )

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    override fun serialize(encoder: Hf, value: SetDefaultOpenItemRequest) {
        val mSerialDesc: GB = descriptor
        val out: Hb = encoder.b(mSerialDesc)
        SetDefaultOpenItemRequest.write(value, out, mSerialDesc)
        // Called only after write returns, so every field is written between the two calls on one
        // descriptor.
        out.a(mSerialDesc)
    }

    override fun deserialize(decoder: Hd): SetDefaultOpenItemRequest {
        val strings = ApplicationStrings.getDecodedStrings()
        val mSerialDesc: GB = descriptor
        // Bitmask of fields read: bit 1 for id and bit 2 for params. Int.MAX_VALUE sets every bit
        // when all fields are read in one pass.
        var seen: Int
        var id: String? = null
        var params: JsonObject? = null
        val input: G9 = decoder.e(mSerialDesc)
        seen = 0
        main@ while (true) {
            // When input.b() is true, both fields are read by fixed index without fetching an
            // index first. If strings is null, reading then stops; otherwise control falls into
            // the index loop below.
            if (input.b()) {
                id = input.i(mSerialDesc, 0)
                params = input.a(mSerialDesc, 1, JsonObjectSerializer)
                seen = Int.MAX_VALUE
                if (strings == null) break@main
            }
            while (true) {
                // Index -1 ends reading, and any index other than 0 or 1 is passed to bo and
                // thrown. For example, index 0 with strings non-null reads id, then params at
                // index 1, and exits with seen = 1 or 2 = 3.
                when (val index = input.b(mSerialDesc)) {
                    -1 -> break@main
                    0 -> {
                        id = input.i(mSerialDesc, 0)
                        seen = seen or 1
                        if (strings != null) {
                            params = input.a(
                                mSerialDesc,
                                1,
                                JsonObjectSerializer,
                                params,
                            )
                            seen = seen or 2
                            break@main
                        }
                    }
                    1 -> {
                        params = input.a(
                            mSerialDesc,
                            1,
                            JsonObjectSerializer,
                            params,
                        )
                        seen = seen or 2
                        if (strings != null) break@main
                    }
                    else -> throw bo(index)
                }
            }
        }
        input.a(mSerialDesc)
        // seen is passed on with both fields; either field may still be null when its bit is
        // clear.
        return SetDefaultOpenItemRequest(seen, id, params, null)
    }

    // Decodes the serial names used by this serializer.
    private val strings: Array<String>
        /**
         * Each call rebuilds the six-slot array. It walks code in chunks: the first has length
         * key, and each later chunk takes its length from the character just before it. Every
         * chunk goes through decodeChars and decryptString and fills the next slot. When the first
         * string runs out, the walk restarts on a second code string with key 7, and i becomes 27
         * for the remaining chunks.
         */
        private get() {
            val string = arrayOfNulls<String>(6)
            var idx = 0
            var code: String = ""
            var len1 = code.length
            var key = 27
            var j = -1
            outer@ while (true) {
                var i = 3
                ++j
                var chunk = code.substring(j, j + key)
                var stage = -1
                while (true) {
                    val l = i
                    val decodeChars = decodeChars(chunk)
                    val nr = decryptString(l, decodeChars)
                    if (stage == 0) {
                        string[idx++] = nr
                        j += key
                        if (j >= len1) {
                            break@outer
                        }
                        key = code[j].code
                    } else {
                        string[idx++] = nr
                        j += key
                        if (j < len1) {
                            key = code[j].code
                            continue@outer
                        }
                        code = ""
                        len1 = code.length
                        key = 7
                        j = -1
                    }
                    i = 27
                    j++
                    chunk = code.substring(j, j + key)
                    stage = 0
                }
            }
            return string as Array<String>
        }

    /**
     * XORs each character in place with lineValue and with a 7-entry table picked by position, so
     * position 9 uses entry 9 % 7 = 2. The result is interned.
     */
    private fun decryptString(lineValue: Int, char: CharArray): String {
        for (i in char.indices) {
            var char1 = char[i]
            var i1 = i
            var c = 0
            c = when (i1 % 7) {
                0 -> 97
                1 -> 126
                2 -> 21
                3 -> 109
                4 -> 91
                5 -> 1
                else -> 105
            }
            var chari: Char = (char1.code xor lineValue xor c).toChar()
            char[i] = chari
        }
        return String(char).intern()
    }

    /**
     * Only a one-character chunk gets the extra XOR with 105, the table's last entry; longer
     * chunks come back unchanged.
     */
    private fun decodeChars(code: String): CharArray {
        val chars = code.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 105).toChar()
        }
        return chars
    }
}
