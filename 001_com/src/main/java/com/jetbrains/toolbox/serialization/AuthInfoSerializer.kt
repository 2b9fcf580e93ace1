/*
 * Converts AuthInfo2 to and from a form with three string elements. serialize opens an output for
 * the descriptor, lets AuthInfo2.writeSelf emit the fields, then calls output.a(descriptor).
 * deserialize either reads all three elements in fixed order or loops over the indices the input
 * reports, recording each in a bit mask that AuthInfo2's checking constructor validates. The init
 * block decodes a seven-entry string table and then builds descriptor from it.
 */
package com.jetbrains.toolbox.serialization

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

object AuthInfoSerializer : HJ<AuthInfo2> {
    override val descriptor: GB

    /**
     * Returns three entries, one per element in index order, each Il.b, matching the three String
     * properties.
     */
    override fun a(): Array<Gj<*>> {
        return arrayOf<Gj<*>>(
            Il.b,
            Il.b,
            Il.b
        )
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    override fun serialize(encoder: Hf, value: AuthInfo2) {
        val output: Hb = encoder.b(descriptor)
        AuthInfo2.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    /**
     * Bits 0x1, 0x2 and 0x4 mark name, url and token, the same bits AuthInfo2's secondary
     * constructor tests.
     */
    override fun deserialize(decoder: Hd): AuthInfo2 {
        var seen = 0
        var name: String? = null
        var url: String? = null
        var token: String? = null
        val input: G9 = decoder.e(descriptor)
        // When input.b() is true, the three elements are read by fixed index and seen becomes
        // Int.MAX_VALUE, so every bit test passes.
        if (input.b()) {
            name = input.i(descriptor, 0)
            url = input.i(descriptor, 1)
            token = input.i(descriptor, 2)
            seen = Int.MAX_VALUE
        } else {
            while (true) {
                // -1 ends the loop, and any index other than 0 to 2 throws bo. A repeated index
                // overwrites the earlier value, and an element never reported leaves its bit
                // clear, so the constructor throws.
                val index = input.b(descriptor)
                when (index) {
                    -1 -> break
                    0 -> {
                        name = input.i(descriptor, 0)
                        seen = seen or 0x1
                    }

                    1 -> {
                        url = input.i(descriptor, 1)
                        seen = seen or 0x2
                    }

                    2 -> {
                        token = input.i(descriptor, 2)
                        seen = seen or 0x4
                    }

                    else -> throw bo(index)
                }
            }
        }
        // Runs once on both branches, after all reading and before the object is built.
        input.a(descriptor)
        return AuthInfo2(
            seen,
            name,
            url,
            token,
            null
        )
    }

    // Decodes the string table, then builds the descriptor from it
    init {
        val table = Array<String>(7) { "" }
        var count = 0
        var source = ""
        var sourceLength = "".length
        var ch = '\u0007'
        var pos = -1
        var chars: CharArray
        var prepared: Int
        var mask: Int
        outer@ while (true) {
            // Decodes the same way as AuthInfo2, but with key 86 for the first pass, 98 for the
            // second, and its own seven masks. For example, index 3 uses mask 72, giving an XOR
            // value of 86 xor 72 = 30.
            var key = 86
            pos++
            var chunk = source.substring(pos, pos + ch.code)
            prepared = -1
            while (true) {
                chars = prepareChars(chunk)
                val length = chars.size
                var index = 0
                while (true) {
                    if (length <= index) {
                        val decoded = String(chars).intern()
                        if (prepared != 0) {
                            table[count++] = decoded
                            pos += ch.code
                            if (pos < sourceLength) {
                                ch = source[pos]
                                continue@outer
                            }
                            source = ""
                            sourceLength = "".length
                            ch = '\u0010'
                            pos = -1
                        } else {
                            table[count++] = decoded
                            pos += ch.code
                            if (pos < sourceLength) {
                                ch = source[pos]
                            } else {
                                strings = table
                                break@outer
                            }
                        }
                        key = 98
                        pos++
                        chunk = source.substring(pos, pos + ch.code)
                        prepared = 0
                        break
                    }
                    val c = chars[index]
                    mask = when (index % 7) {
                        0 -> 83
                        1 -> 85
                        2 -> 121
                        3 -> 72
                        4 -> 24
                        5 -> 46
                        else -> 125
                    }
                    chars[index] = (c.code xor (key xor mask)).toChar()
                    ++index
                }
            }
        }
        // Gives H5 table entry 4 and the count 3, then adds three elements from entries 3, 1 and
        // 5. The count matches both the number of h.a calls and the three indices used in
        // deserialize.
        val h = H5(
            strings[4],
            this,
            3
        )
        h.a(strings[3], false)
        h.a(strings[1], false)
        h.a(strings[5], false)
        descriptor = h
    }

    private lateinit var strings: Array<String>

    @JvmStatic
    private fun prepareChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs.get(0).code xor 125).toChar()
        }
        return cs
    }
}
