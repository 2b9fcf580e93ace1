/*
 * Converts ProjectSettings to and from a three-field structure described by descriptor. serialize
 * opens a composite output, lets ProjectSettings.write emit the fields, then closes it; the open,
 * write and close steps must stay in that order. deserialize collects field values plus a bit per
 * field it saw, closes the input, and passes the mask to the ProjectSettings constructor that
 * fills unseen fields with their defaults.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HF
import c.b.d.HL
import c.b.d.HM
import c.b.d.In

object ProjectSettingsSerializer : HL<ProjectSettings> {
    /**
     * Entries are appended blob by blob, so the indexes used in descriptor rely on this order.
     */
    private val strings: Array<String> = ArrayList<String>(7).also {
        decodeSegments("", 26, 84, it)
        decodeSegments("", 9, 9, it)
    }.toTypedArray()

    /**
     * Field names come from table entries 5, 1 and 2, registered in index order 0 to 2; the count
     * of 3 must match the number of a(...) calls and the indexes that write and deserialize use.
     */
    override val descriptor: GD = H7(strings[0], this, /* fields count */ 3).apply {
        a(strings[5], true)
        a(strings[1], true)
        a(strings[2], true)
    }

    override fun b(): Array<Gl<*>> = HM.a(this)

    /**
     * One entry per field in index order; the first two are the same, matching the two String
     * fields.
     */
    override fun a(): Array<Gl<*>> = arrayOf(
        In.b,
        In.b,
        HF.b
    )

    override fun serialize(encoder: Hh, value: ProjectSettings) {
        val output = encoder.b(descriptor)
        ProjectSettings.write(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hf): ProjectSettings {
        var bitMask0 = 0
        var local0: String? = null
        var local1: String? = null
        // The false start value is never used when bit 4 stays unset, because the constructor then
        // takes true.
        var local2: Boolean = false
        val input = decoder
        val inputComposite = input.e(descriptor)
        if (inputComposite.b()) {
            local0 = inputComposite.i(descriptor, 0)
            local1 = inputComposite.i(descriptor, 1)
            local2 = inputComposite.a(descriptor, 2)
            // Int.MAX_VALUE sets every bit, so the constructor keeps all three read values and
            // applies no default.
            bitMask0 = Int.MAX_VALUE
        } else {
            loopHeader@
            while (true) {
                // Index -1 ends the loop, and an index outside 0 to 2 throws bo; a field seen
                // twice keeps its last value.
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
                        local2 = inputComposite.a(descriptor, 2)
                        bitMask0 = bitMask0 or 0x00000004
                    }
                    else -> throw bo(index)
                }
            }
        }
        // The composite is closed before the object is built, after either branch.
        inputComposite.a(descriptor)
        return ProjectSettings(
            bitMask0,
            local0,
            local1,
            local2,
            null
        )
    }

    // Splits an encoded table into length-prefixed segments and decodes each with the given key.
    private fun decodeSegments(blob: String, firstLength: Int, key: Int, target: MutableList<String>) {
        var length = firstLength
        var offset = 0
        while (true) {
            target.add(decodeString(key, toXorChars(blob.substring(offset, offset + length))))
            offset += length
            if (offset >= blob.length) return
            length = blob[offset].code
            offset++
        }
    }

    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        // A one-char segment gets an extra xor with 0x5e.
        if (chars.size < 2) {
            chars[0] = chars[0].code.xor(0x5e).toChar()
        }
        return chars
    }

    private fun decodeString(i: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The key is xored with a 7-step cycle; at index 4 the char is xored with i xor 0x75.
            val xorKey = i xor when (index % 7) {
                0 -> 0x4d
                1 -> 0x1f
                2 -> 0x37
                3 -> 0x35
                4 -> 0x75
                5 -> 0x35
                else -> 0x5e
            }
            chars[index] = chars[index].code.xor(xorKey).toChar()
        }
        return String(chars).intern()
    }

}
