/*
 * Converts BuildInfo to and from an encoded form described by a two-element descriptor, whose
 * names come from this object's own decoded string table. serialize hands the field writing to
 * BuildInfo.writeSelf between the calls that open and close the output. deserialize collects the
 * two strings together with a bitmask of the indices it read. It then passes both to BuildInfo's
 * bitmask constructor, which also clears the fields when the key lookup returns null.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.a.Gx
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

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""), level = DeprecationLevel.HIDDEN) public object BuildInfoSerializer : HJ<BuildInfo> {
    /**
     * This is declared above the init block because Kotlin runs initializers in text order. If it
     * were placed below, strings would still be null when the descriptor is named.
     */
    private val strings: Array<String> = buildStrings()

    override val descriptor: GB

    init {
        val desc: H5 = H5(strings[2], this, 2)
        // Elements are added in index order, strings[3] for index 0 and strings[0] for index 1,
        // each with the flag true.
        desc.a(strings[3], true)
        desc.a(strings[0], true)
        descriptor = desc
    }

    override fun b(): Array<Gj<*>> = HK.a(this)

    override fun serialize(encoder: Hf, value: BuildInfo) {
        val b: GB = descriptor
        val output: Hb = encoder.b(b)
        BuildInfo.writeSelf(value, output, b)
        output.a(b)
    }

    override fun deserialize(decoder: Hd): BuildInfo {
        val old: String? = AppDescriptor.getKey()
        val b: GB = descriptor
        var bitMask0: Int = 0
        var local00: String? = null
        var local01: String? = null
        val input: G9 = decoder.e(b)
        var decoded = false
        if (input.b()) {
            local00 = input.b(b, 0, Il.b)
            local01 = input.b(b, 1, Il.b)
            // This branch reads both indices in order and sets every bit, so the constructor keeps
            // both fields when a key is present.
            bitMask0 = Integer.MAX_VALUE
            decoded = old != null
        }
        if (!decoded) {
            while (true) {
                val i: Int = input.b(b)
                // Index -1 ends the loop, and any index other than -1, 0 or 1 throws bo carrying
                // that index.
                when (i) {
                    -1 -> break
                    0 -> {
                        local00 = input.b(b, 0, Il.b, local00)
                        bitMask0 = bitMask0 or 1
                        if (old != null) continue
                    }
                    1 -> {
                    }
                    else -> throw bo(i)
                }
                local01 = input.b(b, 1, Il.b, local01)
                bitMask0 = bitMask0 or 2
                if (old == null) break
            }
        }
        input.a(b)
        // For example, with a key present and only index 0 read, bitMask0 is 1, so the result
        // keeps productCode and has a null activeBuild.
        return BuildInfo(bitMask0, local00, local01, null)
    }

    override fun a(): Array<Gj<*>> {
        val tmpSerializer0 = Il.b
        // There is one entry per field in index order, and both are built from the same Il.b.
        return arrayOf<Gj<*>>(Gx.a(tmpSerializer0), Gx.a(tmpSerializer0))
    }

    // Decodes the string table from two encoded blocks of length-prefixed chunks.
    private fun buildStrings(): Array<String> {
        // Six slots receive the chunks of both blocks in order. The first block starts with length
        // 12 and seed 5, the second with length 7 and seed 119.
        val leakBuffers = arrayOfNulls<String>(1 * 6)

        var stringIndex = 0
        var base = ""
        var base_dec = base.length
        var length = 12
        var index = -1
        var block = 5
        var lastBlock = false

        while (true) {
            index += 1
            val key = base.substring(index, index + length)
            leakBuffers[stringIndex++] = decryptString(block, toCharBuffer(key))
            index += length
            if (index < base_dec) {
                length = base[index].code
                continue
            }
            if (lastBlock) {
                break
            }
            base = ""
            base_dec = base.length
            length = 7
            index = -1
            block = 119
            lastBlock = true
        }
        @Suppress("UNCHECKED_CAST")
        return leakBuffers as Array<String>
    }

    private fun toCharBuffer(key: String): CharArray {
        val bytes = key.toCharArray()
        // Only a one-character chunk gets the extra XOR with 0x1a.
        if (bytes.size < 2) {
            bytes[0] = (bytes[0].code xor 0x1a).toChar()
        }
        return bytes
    }

    private fun decryptString(start: Int, data: CharArray): String {
        for (i in data.indices) {
            // This uses the same seven-position mask scheme as BuildInfo's table with its own
            // constants, and the block seed is XORed into each.
            val ivIncrement = when (i % 7) {
                   0 -> 71
                   1 -> 27
                   2 -> 92
                   3 -> 6
                   4 -> 52
                   5 -> 98
                   else -> 26
            }
            data[i] = (data[i].code xor (start xor ivIncrement)).toChar()
        }
        return String(data).intern()
    }
}
