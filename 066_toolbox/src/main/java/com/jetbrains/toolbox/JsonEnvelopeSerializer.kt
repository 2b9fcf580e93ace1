/*
 * Converts JsonEnvelope to and from an encoded form with three elements: two that pass through
 * dec.i and a third that passes through dec.b with JsonObjectSerializer. deserialize opens the
 * decoder against descriptor and fills the locals either in one sequential pass or by element
 * indices. It sets one bit of seen0 per element read and passes the mask with the locals to the
 * JsonEnvelope constructor. serialize leaves field writing to JsonEnvelope.writeSelf. stringTable
 * is declared before descriptor, so the names exist when the descriptor is built.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

object JsonEnvelopeSerializer : HJ<JsonEnvelope> {

    override fun deserialize(decoder: Hd): JsonEnvelope {
        // Only checked for null. When it is null, each branch keeps asking for indices until -1.
        // When it is non-null, a branch reads its element and every later one, then stops.
        val actualStringTable = SerializableBase.getDecodedStrings()
        var seen0 = 0
        val dec = decoder.e(descriptor)
        var local0: String? = null
        var local1: String? = null
        var local2: JsonObject? = null
        val sequential = dec.b()
        if (sequential) {
            local0 = dec.i(descriptor, 0)
            local1 = dec.i(descriptor, 1)
            // In the sequential pass no previous value exists, so dec.b gets three arguments. The
            // indexed branches also pass the current local2.
            local2 = dec.b(descriptor, 2, JsonObjectSerializer) as c.b.e.JsonObject?
            seen0 = Int.MAX_VALUE
        }
        // After a sequential read the element loop only runs while the flag is set
        if (!sequential || actualStringTable != null) {
            loop@ while (true) {
                // -1 ends the loop, 0 to 2 select an element, and any other value throws bo(idx).
                val idx = dec.b(descriptor)
                when (idx) {
                    -1 -> {
                        break@loop
                    }
                    0 -> {
                        local0 = dec.i(descriptor, 0)
                        // Bits are 0x1, 0x2 and 0x4 for elements 0, 1 and 2.
                        seen0 = seen0 or 0x1
                        // With a non-null table, index 0 reads all three elements and sets seen0
                        // to 7.
                        if (actualStringTable == null) continue@loop
                        local1 = dec.i(descriptor, 1)
                        seen0 = seen0 or 0x2
                        local2 = dec.b(
                            descriptor,
                            2,
                            JsonObjectSerializer,
                            local2
                        ) as c.b.e.JsonObject?
                        seen0 = seen0 or 0x4
                        break@loop
                    }
                    1 -> {
                        local1 = dec.i(descriptor, 1)
                        seen0 = seen0 or 0x2
                        // Starting at index 1 with a non-null table, seen0 ends at 0x2 or 0x4,
                        // which is 6, and element 0 is left null.
                        if (actualStringTable == null) continue@loop
                        local2 = dec.b(
                            descriptor,
                            2,
                            JsonObjectSerializer,
                            local2
                        ) as c.b.e.JsonObject?
                        seen0 = seen0 or 0x4
                        break@loop
                    }
                    2 -> {
                        local2 = dec.b(
                            descriptor,
                            2,
                            JsonObjectSerializer,
                            local2
                        ) as c.b.e.JsonObject?
                        seen0 = seen0 or 0x4
                        if (actualStringTable == null) continue@loop
                        break@loop
                    }
                    else -> throw bo(idx)
                }
            }
        }
        // Reached after both the sequential and the indexed path.
        dec.a(descriptor)
        return JsonEnvelope(seen0, local0, local1, local2, null)
    }

    // Names are stored scrambled and unpacked chunk by chunk when the object is created
    private val stringTable = unpackStrings()

    /**
     * Named by stringTable[3] with three elements. Only the third, stringTable[1], is added with
     * true.
     */
    override val descriptor: GB = H5(
        stringTable[3], this, 3
    ).apply {
        a(stringTable[2], false)
        a(stringTable[6], false)
        a(stringTable[1], true)
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    override fun a(): Array<Gj<*>> {
        // Positions follow element indices. The third entry wraps JsonObjectSerializer in Gx.a.
        return arrayOf(Il.b, Il.b, Gx.a(JsonObjectSerializer))
    }

    override fun serialize(encoder: Hf, value: JsonEnvelope) {
        val rd = encoder.b(descriptor)
        JsonEnvelope.writeSelf(value, rd, descriptor)
        rd.a(descriptor)
    }

    /**
     * Builds seven names from two packed sources. The first source starts with a 7-character chunk
     * and key 111, and the second with a 5-character chunk and key 58. After each chunk, the
     * character at pos supplies the next chunk length, and pos++ skips that character before the
     * next substring.
     */
    private fun unpackStrings(): Array<String> {
        val table = Array(7) { "" }
        var count = 0
        var packed = ""
        var length = packed.length
        var chunk = 7
        var pos = -1
        var key = 111
        var secondPart = false
        while (true) {
            pos++
            table[count++] = unscramble(key, prepare(packed.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = packed[pos].code
                continue
            }
            // Only the second pass returns. The first pass resets packed, chunk, pos and key, then
            // loops again.
            if (secondPart) return table
            packed = ""
            length = packed.length
            chunk = 5
            pos = -1
            key = 58
            secondPart = true
        }
    }

    /**
     * Single-character chunks are first xored with 0x3f; chunks of two or more characters are left
     * as they are.
     */
    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3f).toChar()
        }
        return chars
    }

    /**
     * The mask cycles with index % 7 and is combined with key. For example, index 2 uses mask 47,
     * and with key 111 each such character is xored with 111 xor 47 = 64.
     */
    private fun unscramble(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 103
                1 -> 12
                2 -> 47
                3 -> 38
                4 -> 84
                5 -> 21
                else -> 63
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
