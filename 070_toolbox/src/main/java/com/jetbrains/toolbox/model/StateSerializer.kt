/*
 * Converts ProductConfig to and from a five-field structure: two strings, a TokenInfo handled by
 * TokenInfoSerializer, and two lists of strings. serialize opens a composite output, lets
 * ProductConfig.write emit the fields, then closes it. deserialize reads either every field at
 * fixed indexes or whichever indexes the input reports until -1, setting bit 1 << index for each
 * one seen. It closes the input, then passes the mask, the five values and null to a ProductConfig
 * constructor, following the same pattern as ProjectSettingsSerializer.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.a.Gz
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import c.b.d.Hl
import c.b.d.In

import com.jetbrains.toolbox.auth.TokenInfo
import com.jetbrains.toolbox.auth.TokenInfoSerializer

object StateSerializer : HL<ProductConfig> {
    /**
     * Both blobs append into one list, so descriptor indexes depend on the first blob's entries
     * coming first.
     */
    private val strings: Array<String> = ArrayList<String>(9).also {
        decodeSegments("", 25, 84, it)
        decodeSegments("", 7, 95, it)
    }.toTypedArray()

    /**
     * Names come from table entries 2, 0, 6, 8 and 3 for indexes 0 to 4; fields 0 and 1 pass false
     * and fields 2 to 4 pass true as the second argument, unlike ProjectSettingsSerializer, where
     * every field passes true.
     */
    override val descriptor: GD = H7(strings[1], this, /* fields count */ 5).apply {
        a(strings[2], false)
        a(strings[0], false)
        a(strings[6], true)
        a(strings[8], true)
        a(strings[3], true)
    }

    override fun b(): Array<Gl<*>> = HM.a(this)

    /**
     * Entries follow field order: field 2 wraps TokenInfoSerializer with Gz.a, and fields 3 and 4
     * wrap In.b with Hl, matching the calls used in deserialize.
     */
    override fun a(): Array<Gl<*>> = arrayOf(
        In.b,
        In.b,
        Gz.a(TokenInfoSerializer),
        Hl(In.b),
        Hl(In.b)
    )

    override fun serialize(encoder: Hh, value: ProductConfig) {
        val output = encoder.b(descriptor)
        ProductConfig.write(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hf): ProductConfig {
        var bitMask0 = 0
        var local0: String? = null
        var local1: String? = null
        var local2: TokenInfo? = null
        var local3: List<String?>? = null
        var local4: List<String?>? = null
        val input = decoder
        val inputComposite = input.e(descriptor)
        if (inputComposite.b()) {
            local0 = inputComposite.i(descriptor, 0)
            local1 = inputComposite.i(descriptor, 1)
            // In this branch field 2 is read through b() with TokenInfoSerializer, and the lists
            // through a() with a new Hl(In.b).
            local2 = inputComposite.b(descriptor, 2, TokenInfoSerializer) as TokenInfo?
            local3 = inputComposite.a(descriptor, 3, Hl(In.b)) as List<String?>
            local4 = inputComposite.a(descriptor, 4, Hl(In.b)) as List<String?>
            // Setting every bit marks all five fields as present.
            bitMask0 = Int.MAX_VALUE
        } else {
            loopHeader@
            while (true) {
                val index = inputComposite.b(descriptor)
                when (index) {
                    -1 -> break@loopHeader
                    0 -> {
                        local0 = inputComposite.i(descriptor, 0)
                        bitMask0 = bitMask0 or 0x00000001
                    }
                    1 -> {
                        local1 = inputComposite.i(descriptor, 1)
                        bitMask0 = bitMask0 or 0x00000002
                    }
                    2 -> {
                        // The current local2 is passed back, so a repeated index 2 hands the
                        // earlier value to the read call.
                        local2 = inputComposite.b(descriptor, 2, TokenInfoSerializer, local2) as TokenInfo?
                        bitMask0 = bitMask0 or 0x00000004
                    }
                    3 -> {
                        // The list read likewise receives the earlier local3 when index 3 repeats.
                        local3 = inputComposite.a(descriptor, 3, Hl(In.b), local3) as List<String?>
                        bitMask0 = bitMask0 or 0x00000008
                    }
                    4 -> {
                        local4 = inputComposite.a(descriptor, 4, Hl(In.b), local4) as List<String?>
                        // The bits for indexes 0 to 4 are 1, 2, 4, 8 and 16; if only fields 0 and
                        // 3 arrive, the mask is 1 or 8 = 9.
                        bitMask0 = bitMask0 or 0x00000010
                    }
                    else -> throw bo(index)
                }
            }
        }
        // The composite is closed before ProductConfig is built, on both paths.
        inputComposite.a(descriptor)
        return ProductConfig(
            bitMask0,
            local0,
            local1,
            local2,
            local3,
            local4,
            null
        )
    }

    // Splits an encoded table into length-prefixed segments and decodes each with the given key.
    private fun decodeSegments(blob: String, firstLength: Int, key: Int, target: MutableList<String>) {
        var length = firstLength
        var offset = 0
        while (true) {
            // Each segment is first passed through toXorChars, then decodeString with this call's
            // key.
            target.add(decodeString(key, toXorChars(blob.substring(offset, offset + length))))
            offset += length
            if (offset >= blob.length) return
            length = blob[offset].code
            offset++
        }
    }

    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only one-char segments get this extra xor with 0x5a.
            chars[0] = chars[0].code.xor(0x5a).toChar()
        }
        return chars
    }

    private fun decodeString(i: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The positional value repeats every 7 chars; index 9 gives 9 % 7 = 2, so the char is
            // xored with i xor 0x0b.
            val xorKey = i xor when (index % 7) {
                0 -> 0x56
                1 -> 0x5b
                2 -> 0x0b
                3 -> 0x3a
                4 -> 0x0d
                5 -> 0x71
                else -> 0x5a
            }
            chars[index] = chars[index].code.xor(xorKey).toChar()
        }
        // intern lets equal decoded names share one String instance.
        return String(chars).intern()
    }

}
