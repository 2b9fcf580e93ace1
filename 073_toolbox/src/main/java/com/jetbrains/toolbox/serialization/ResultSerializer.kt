/*
 * Reads and writes BooleanSetting as three elements, type, a nested JsonObject and an enabled
 * flag, at indices 0, 1 and 2. The descriptor declares those elements, and a() lists their
 * serializers in the same order. deserialize fills locals and records which indices arrived in a
 * bit mask before building the object, while serialize leaves the field writing to
 * BooleanSetting.writeSelf. Element names come from a string table built at initialization.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GN
import c.b.d.GT
import c.b.d.GU
import c.b.d.He
import c.b.d.Hv
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

object ResultSerializer : GT<BooleanSetting> {
    private val strings: Array<String> = decodeStrings()

    override val descriptor: FL = run {
        // The order of these calls fixes the indices that deserialize and a() rely on, so
        // reordering them would send fields to the wrong slots.
        val generated = He(strings[0], this, 3)
        generated.a(strings[6], false)
        generated.a(strings[5], true)
        generated.a(strings[1], true)
        generated
    }

    override fun deserialize(decoder: Gn): BooleanSetting {
        var type: String? = null
        var json: JsonObject? = null
        var enabled = false
        val desc: FL = descriptor
        val input = decoder.e(desc)
        // one bit per element that was read; all bits set when decoding sequentially
        var seen: Int
        if (input.b()) {
            // In this branch the three elements are read strictly in index order and no index is
            // asked for.
            type = input.i(desc, 0)
            json = input.a(desc, 1, JsonObjectSerializer)
            enabled = input.a(desc, 2)
            seen = Int.MAX_VALUE
        }
        else {
            var findIdx = true
            seen = 0
            // Indices arrive in any order until -1 ends the loop; an index above 2 throws with
            // that index.
            while (findIdx) {
                when (val index = input.b(desc)) {
                    -1 -> {
                        findIdx = false
                    }
                    0 -> {
                        type = input.i(desc, 0)
                        seen = seen or 0b001
                    }
                    1 -> {
                        json = input.a(desc, 1, JsonObjectSerializer, json)
                        seen = seen or 0b010
                    }
                    2 -> {
                        enabled = input.a(desc, 2)
                        seen = seen or 0b100
                    }
                    else -> throw bn(index)
                }
            }
        }
        // Both branches reach this call with the same descriptor, after all reading is done.
        input.a(desc)
        // The mask tells the constructor which elements were read; input holding only index 2
        // gives 0b100, leaving the bits for type and json clear.
        return BooleanSetting(seen, type, json, enabled, null)
    }

    override fun b(): Array<Ft<*>> = GU.a(this)

    /**
     * Entry order must match the element indices: the first serves type, JsonObjectSerializer
     * serves json and the last serves enabled.
     */
    override fun a(): Array<Ft<*>> = arrayOf(
            Hv.b,
            JsonObjectSerializer,
            GN.b)

    override fun serialize(encoder: Gp, value: BooleanSetting) {
        val output = encoder.b(descriptor)
        // Field writing happens between the two calls on output, so writeSelf must run after b and
        // before a.
        BooleanSetting.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    // The string table is packed as length-prefixed chunks in two blocks, each masked with its own key
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(7)
        var count = 0
        var packed = ""
        var chunkLength = '6'.code
        var key = 16
        var index = -1
        var secondBlock = false
        while (true) {
            index++
            table[count++] = unmask(key, prepare(packed.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < packed.length) {
                chunkLength = packed[index].code
            } else if (!secondBlock) {
                secondBlock = true
                packed = ""
                chunkLength = 4
                key = 50
                index = -1
            } else {
                break
            }
        }
        return table as Array<String>
    }

    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1c).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 49
                1 -> 35
                2 -> 4
                3 -> 21
                4 -> 53
                5 -> 28
                else -> 28
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
