/*
 * Reads and writes SettingKey values as a structure with one element at index 0, described by a
 * descriptor built once from decoded texts. serialize gets an output from encoder.b, delegates to
 * SettingKey.writeSelf and then calls output.a(descriptor). deserialize gets an input from
 * decoder.e, collects the value and a presence bitmask, and calls input.a(descriptor). It then
 * passes both to SettingKey's bitmask constructor, which rejects input lacking the element.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.bn
import c.b.b.FL
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.He
import c.b.d.Hv

object SettingKeySerializer : GT<SettingKey> {
    // Texts are kept encoded and decoded once when the class is loaded.
    private val strings: Array<String> = run {
        val result = arrayOfNulls<String>(5)
        var index = 0
        for ((blob, firstLength, key) in listOf(Triple("", 4, 116), Triple("", 5, 16))) {
            var offset = 0
            var length = firstLength
            while (true) {
                result[index++] = decode(key, mask(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) break
                // each further part is preceded by its length
                length = blob[offset++].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    /**
     * The third argument 1 matches the single element added below, which is index 0 as used by
     * writeSelf and deserialize.
     */
    override val descriptor: FL = He(strings[1], this, 1).apply {
        a(strings[0], false)
    }

    override fun serialize(encoder: Gp, obj: SettingKey) {
        val output = encoder.b(descriptor)
        SettingKey.writeSelf(obj, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Gn): SettingKey {
        var seen1 = 0
        var value: String? = null
        val input = decoder.e(descriptor)
        // When input.b() is true, element 0 is read directly and seen1 becomes Int.MAX_VALUE,
        // setting every presence bit, so SettingKey's check on bit 1 always passes.
        if (input.b()) {
            value = input.i(descriptor, 0)
            seen1 = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // Otherwise indices are taken until -1 is returned. Index 0 sets bit 1, a repeated
                // index 0 just overwrites value, and any other index throws bn carrying that
                // index.
                when (val i = input.b(descriptor)) {
                    // no more elements
                    -1 -> break@loop
                    0 -> {
                        value = input.i(descriptor, 0)
                        seen1 = seen1 or 1
                    }
                    else -> throw bn(i)
                }
            }
        }
        // This is called on both paths before the SettingKey is built, so a missing element is
        // reported only after this call.
        input.a(descriptor)
        return SettingKey(seen1, value, null)
    }

    /**
     * One entry, matching the descriptor's single element.
     */
    override fun a(): Array<Ft<*>> {
        return arrayOf<Ft<*>>(Hv.b)
    }

    private fun mask(part: String): CharArray {
        val chars = part.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5a).toChar()
        }
        return chars
    }

    /**
     * Uses the same seven-step salt cycle as SettingKey, but with its own salt table and with keys
     * 116 and 16.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 87
                1 -> 117
                2 -> 116
                3 -> 38
                4 -> 74
                5 -> 80
                else -> 90
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
