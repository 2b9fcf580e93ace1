/*
 * Converts ProductRef to and from a two-element structure: element 0 is a Config handled by
 * ConfigSerializer, and element 1 is a string. The descriptor's name and element names come from
 * the strings array, which must be filled before the descriptor is built. Writing hands the opened
 * structure to ProductRef.writeSelf. Reading records which elements arrived in a bit mask that is
 * passed to ProductRef's constructor with the two values.
 */
package com.jetbrains.toolbox

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gi
import c.b.c.Gl
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.GU
import c.b.d.He
import c.b.d.Hv

internal object ProxySettingsSerializer : GT<ProductRef> {
    // Decoded before the descriptor, which reads it
    private val strings: Array<String> = decodeStrings()

    override val descriptor: FL = He(strings[2], this, 2).apply {
        a(strings[5], false)
        a(strings[4], false)
    }

    /**
     * The structure must be closed with output.a(desc) after writeSelf, using the same descriptor
     * that opened it.
     */
    override fun serialize(encoder: Gp, value: ProductRef) {
        val desc = descriptor
        val output: Gl = encoder.b(desc)
        ProductRef.writeSelf(value, output, desc)
        output.a(desc)
    }

    override fun deserialize(decoder: Gn): ProductRef {
        val desc = descriptor
        var i = 0
        val flag = RuntimeFlag.value()
        var result0: Config? = null
        var result1: String? = null

        // When input.b() is true, both elements are read in order without asking for indices.
        // Otherwise input.b(desc) yields the next element index until -1 ends the input, and any
        // index other than 0 or 1 throws bn.
        val input: Gi = decoder.e(desc)
        run decode@{
            if (input.b()) {
                result0 = input.a(desc, 0, ConfigSerializer)
                result1 = input.i(desc, 1)
                // In the sequential case the mask is set to Int.MAX_VALUE, marking every element
                // as read. In the indexed loop, element 0 sets bit 1 and element 1 sets bit 2, so
                // reading only the string gives i = 2.
                i = Int.MAX_VALUE
                if (flag != null) return@decode
            }
            while (true) {
                val index = input.b(desc)
                when (index) {
                    -1 -> return@decode
                    0 -> {
                        // The previous result0 is passed back in, so a repeated element 0 is
                        // decoded with the earlier value available.
                        result0 = input.a(desc, 0, ConfigSerializer, result0)
                        i = i or 1
                        if (flag != null) continue
                    }
                    1 -> {}
                    else -> throw bn(index)
                }
                result1 = input.i(desc, 1)
                i = i or 2
                if (flag == null) return@decode
            }
        }
        input.a(desc)
        return ProductRef(i, result0, result1)
    }

    override fun b(): Array<Ft<*>> = GU.a(this)

    /**
     * Child serializers are listed in element-index order, ConfigSerializer for 0 and Hv for 1,
     * matching the descriptor.
     */
    override fun a(): Array<Ft<*>> {
        return arrayOf(ConfigSerializer, Hv)
    }

    private fun decodeStrings(): Array<String> {
        val out = ArrayList<String>(6)
        decodeSegment(out, "", 5, 63)
        decodeSegment(out, "", 8, 15)
        return out.toTypedArray()
    }

    // Each entry after the first is prefixed by a char holding its length
    private fun decodeSegment(out: MutableList<String>, data: String, firstLength: Int, seed: Int) {
        var index = 0
        var length = firstLength
        while (true) {
            out += decode(seed, unmask(data.substring(index, index + length)))
            index += length
            if (index >= data.length) return
            length = data[index].code
            index++
        }
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x23).toChar()
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 39
                1 -> 125
                2 -> 48
                3 -> 83
                4 -> 31
                5 -> 2
                else -> 35
            }
            chars[index] = (chars[index].code xor (seed xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
