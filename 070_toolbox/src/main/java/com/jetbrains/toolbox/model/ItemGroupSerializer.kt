/*
 * Serializes and deserializes ItemGroup as a structure with one element at index 0: the RuleSet
 * list, handled through an Hl wrapper around RuleSetSerializer. serialize opens the structure,
 * lets ItemGroup.write emit the field and then closes it. deserialize follows the same open, read,
 * close order. If the element never arrives, the list falls back to the pO.a() default.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.Hl
import kotlin.b.pO

object ItemGroupSerializer : HL<ItemGroup> {

    object strings {
        private val f: Array<String> = {
            val sb = Array<String>(5) { "" }
            val next = guard("", 0, 7, 60, 0, sb)
            guard("", 0, 7, 33, next, sb)
            sb
        }()

        // Decodes the length-prefixed chunks of str into strArray from slot on and returns the next free slot.
        private fun guard(str: String, advance: Int, length: Int, key: Int, slot: Int, strArray: Array<String>): Int {
            val input: String = str.substring(advance, advance + length)
            val t: CharArray = input.toCharArray()
            if (t.size < 2) {
                t[0] = (t[0].code xor 0x49).toChar()
            }
            val len = t.size
            for (i in 0 until len) {
                t[i] = (t[i].code xor (key xor when (i % 7) {
                    0 -> 60
                    1 -> 127
                    2 -> 107
                    3 -> 69
                    4 -> 27
                    5 -> 49
                    else -> 73
                })).toChar()
            }
            strArray[slot] = String(t).intern()
            val strIdx = advance + length
            if (strIdx < str.length) {
                return guard(str, strIdx + 1, str[strIdx].code, key, slot + 1, strArray)
            }
            return slot + 1
        }
        operator fun get(idx: Int) = f[idx]
    }

    /**
     * Built once when the object initializes; the descriptor's name comes from strings slot 2 and
     * its single element's name from slot 1.
     */
    override val descriptor: GD =
        H7(strings[2], this, 1).also { d ->
            d.a(strings[1], true)
        }

    override fun serialize(encoder: Hh, value: ItemGroup) {
        val tD = descriptor
        val out: Hd = encoder.b(tD)
        ItemGroup.write(value, out, tD)
        out.a(tD)
    }

    override fun deserialize(decoder: Hf): ItemGroup {
        val tD = descriptor
        val input: Ha = decoder.e(tD)
        var i: List<RuleSet>? = null
        // When input.b() is true, the field is read once directly, without the index loop below.
        if (input.b()) {
            i = input.a(tD, 0, Hl(RuleSetSerializer))
        } else {
            while (true) {
                val x = input.b(tD)
                // Index 0 reads the list and passes the value already in i; -1 ends the loop; any
                // other index is passed to bo and thrown.
                if (x == 0) {
                    i = input.a(tD, 0, Hl(RuleSetSerializer), i)
                } else if (x == -1) {
                    break
                } else {
                    throw bo(x)
                }
            }
        }
        // The structure is closed before the ItemGroup is built, pairing with the decoder.e(tD)
        // call that opened it.
        input.a(tD)
        return ItemGroup((i ?: pO.a()))
    }

    override fun a(): Array<Gl<*>> = arrayOf<Gl<*>>(Hl(RuleSetSerializer))
}
