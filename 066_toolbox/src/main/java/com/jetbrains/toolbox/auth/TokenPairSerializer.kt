/*
 * Serializer for TokenPair. Its descriptor is built once in init from a decoded string table and
 * holds two elements, in the order that writeSelf and deserialize index them. serialize opens a
 * structure, lets TokenPair.writeSelf emit both fields, and then closes it. deserialize collects
 * the fields, recording each one read as a bit, and passes the bits to TokenPair's serializer
 * constructor, which rejects a missing field. The shared TokenPair.stringTable decides whether the
 * indexed read loop runs after a sequential read, and how far it goes.
 */
package com.jetbrains.toolbox.auth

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
import com.jetbrains.toolbox.AbstractAction

object TokenPairSerializer : HJ<TokenPair> {
    override val descriptor: GB
    private val strings: Array<String>

    /**
     * One child serializer per element, in element order; both elements use Il.b.
     */
    override fun a(): Array<Gj<*>> {
        return arrayOf(Il.b, Il.b)
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    private fun decryptString(i: Int, cs: CharArray): String {
        var i2 = 0
        val length = cs.size
        while (i2 < length) {
            val c1 = cs[i2]
            val i7: Int
            i7 = when (i2 % 7) {
                0 -> 81
                1 -> 10
                2 -> 39
                3 -> 2
                4 -> 121
                5 -> 61
                else -> 41
            }
            cs[i2] = (c1.code xor (i xor i7)).toChar()
            i2++
        }
        return String(cs).intern()
    }

    private fun toCharArrayXor(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x29).toChar()
        }
        return cs
    }

    init {
        val table = arrayOfNulls<String>(6)
        var i = 0
        var s = ""
        var length = s.length
        var c = 10
        var i1 = -1
        outer@ while (true) {
            var key = 58
            var s1 = s.substring(++i1, i1 + c)
            var i3 = -1
            while (true) {
                val s2 = decryptString(key, toCharArrayXor(s1))
                if (i3 == 0) {
                    table[i++] = s2
                    i1 += c
                    if (i1 >= length) {
                        break@outer
                    }
                    c = s[i1].code
                } else {
                    table[i++] = s2
                    i1 += c
                    if (i1 < length) {
                        c = s[i1].code
                        continue@outer
                    }
                    s = ""
                    length = s.length
                    c = 26
                    i1 = -1
                }
                key = 49
                s1 = s.substring(++i1, i1 + c)
                i3 = 0
            }
        }
        @Suppress("UNCHECKED_CAST")
        val decoded = table as Array<String>
        strings = decoded
        // The descriptor is built with two elements, and the order of the a calls fixes element
        // indices 0 and 1.
        val pluginDescriptor = H5(strings[4], this, 2)
        pluginDescriptor.a(strings[1], false)
        pluginDescriptor.a(strings[0], false)
        descriptor = pluginDescriptor
    }

    /**
     * The closing output.a call has to come after writeSelf, so that both elements are written
     * inside the opened structure.
     */
    override fun serialize(encoder: Hf, value: TokenPair) {
        val serialCtx = descriptor
        var output: Hb = encoder.b(serialCtx)
        TokenPair.writeSelf(value, output, serialCtx)
        output.a(serialCtx)
    }

    override fun deserialize(decoder: Hd): TokenPair {
        val ss = TokenPair.stringTable
        val serialCtx = descriptor
        var localBitField = 0
        var type: String? = null
        var tokenType: String? = null
        val input: G9 = decoder.e(serialCtx)
        var readRemaining = true
        // On the sequential path both fields are read in order, and Int.MAX_VALUE sets every bit,
        // so the constructor sees both fields as present. The indexed loop then runs only if
        // stringTable is non-null, in which case the AbstractAction counter is also incremented.
        if (input.b()) {
            type = input.i(serialCtx, 0)
            tokenType = input.i(serialCtx, 1)
            localBitField = Int.MAX_VALUE
            readRemaining = ss != null
            if (readRemaining) {
                var counter = AbstractAction.getCounter()
                counter++
                AbstractAction.setCounter(counter)
            }
        }
        if (readRemaining) {
            while (true) {
                val readIndex = input.b(serialCtx)
                when (readIndex) {
                    -1 -> break
                    // With stringTable null, index 0 reads only type and continues the loop; with
                    // it non-null, control falls through and also reads tokenType. For example,
                    // with a null table the indices 1, 0, -1 give bits 2 and then 3, so
                    // construction succeeds, while the indices 0, -1 leave bit 2 clear and the
                    // constructor throws.
                    0 -> {
                        type = input.i(serialCtx, 0)
                        localBitField = localBitField or 1
                        if (ss == null) continue
                    }
                    1 -> {}
                    else -> throw bo(readIndex)
                }
                tokenType = input.i(serialCtx, 1)
                localBitField = localBitField or 2
                // With a non-null stringTable the loop stops after the first tokenType read and
                // does not wait for -1.
                if (ss != null) break
            }
        }
        // Ends the structure before construction, so that a missing field is reported only after
        // the input has been closed.
        input.a(serialCtx)
        return TokenPair(localBitField, type, tokenType, null)
    }
}
