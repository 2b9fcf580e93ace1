/*
 * Serializes ApiScope as a structure of two JsonObject fields. The descriptor holds those two
 * named elements. serialize delegates the field writes to ApiScope.writeSelf, and deserialize
 * collects the fields into temporaries while setting bits in a mask that is passed to the ApiScope
 * constructor.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

@Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object StoredSettingsSerializer : HJ<ApiScope> {
    // Strings are kept XOR-encoded in length-prefixed segments and decoded when the object is initialized.
    private val stringTable: Array<String> = decodeStringTable()

    /**
     * The descriptor is built with table entry 4 and a count of 2, then two element names from
     * entries 0 and 2 are added, each with a false flag.
     */
    override val descriptor: GB = H5(stringTable[4], this, 2).also { 
        it.a(stringTable[0], false)
        it.a(stringTable[2], false)
    }

    /**
     * Opens a composite encoder for the descriptor, lets ApiScope.writeSelf write the fields, then
     * calls composite.a with the same descriptor.
     */
    override fun  serialize(encoder: Hf, value: ApiScope) {
        val desc = descriptor
        val composite = encoder.b(desc)
        ApiScope.writeSelf(value, composite, desc)
        composite.a(desc)
    }

    override fun  deserialize(decoder: Hd): ApiScope {
        val v = ApplicationStrings.decodedStrings
        val desc = descriptor
        var acc = 0
        var tmpField0: JsonObject? = null
        var tmpField1: JsonObject? = null
        val input = decoder.e(desc)
        decodeLoop@ do {
            // When input.b() is true, both fields are read by index, acc becomes Int.MAX_VALUE,
            // and the loop exits when decodedStrings is null.
            if (input.b()) {
                tmpField0 = input.a(desc, 0, JsonObjectSerializer) as JsonObject
                tmpField1 = input.a(desc, 1, JsonObjectSerializer) as JsonObject
                acc = Int.MAX_VALUE
                if (v == null) break@decodeLoop
            }
            while (true) {
                // Index -1 ends decoding and any other unknown index throws bo. For index 0, field
                // 0 is read and bit 1 is set, and the loop goes on when decodedStrings is null;
                // otherwise control falls through to read field 1 as well.
                when (val i2 = input.b(desc)) {
                    -1   -> break@decodeLoop
                    0    -> {
                        tmpField0 = input.a(desc, 0, JsonObjectSerializer, tmpField0) as JsonObject?
                        acc = acc or 1
                        if (v == null) continue
                    }
                    1    -> {}
                    else -> throw bo(i2)
                }
                // Reads field 1 and sets bit 2; reading both fields gives acc = 3.
                tmpField1 = input.a(desc, 1, JsonObjectSerializer, tmpField1) as JsonObject?
                acc = acc or 2
                if (v != null) break@decodeLoop
            }
        } while (false)
        input.a(desc)
        // acc tells the constructor which fields were seen, for example 1 when only field 0 was
        // read.
        return ApiScope(acc, tmpField0, tmpField1, null)
    }

    /**
     * Lists one child serializer per field, in descriptor order.
     */
    override fun a(): Array<Gj<*>> = arrayOf(JsonObjectSerializer, JsonObjectSerializer)

    private fun decodeStringTable(): Array<String> {
        // Six slots, filled by two consecutive segment runs.
        val table = arrayOfNulls<String>(6)
        val count = decodeSegments("", '\u0004'.code, 104, table, 0)
        decodeSegments("", '\u0018'.code, 64, table, count)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun decodeSegments(source: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var offset = 0
        while (true) {
            table[count++] = decode(key, prepare(source.substring(offset, offset + length)))
            offset += length
            if (offset >= source.length) return count
            length = source[offset].code
            offset++
        }
    }

    private fun prepare(part: String): CharArray {
        val chars = part.toCharArray()
        if (chars.size < 2) {
            // Only a one-char segment gets this extra XOR with 0x72 before decode.
            chars[0] = (chars[0].code xor 0x72).toChar()
        }
        return chars
    }

    /**
     * The mask cycles every seven chars; it is combined with key by XOR for each char.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 70
                1 -> 18
                2 -> 59
                3 -> 54
                4 -> 60
                5 -> 3
                else -> 114
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
