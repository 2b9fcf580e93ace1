/*
 * Holds a list of RuleSet values for the serialization layer, with equality and hashing based only
 * on that list. The companion's write method emits the items as element 0 through an Hl wrapper
 * around RuleSetSerializer. It skips the element when the list equals the pO.a() default, unless
 * out.a(tD, 0) returns true. ItemGroupSerializer calls write between opening and closing the
 * structure, and the nested strings table fills its slots once, on first access.
 */
package com.jetbrains.toolbox.model

import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import c.b.d.Hl
import kotlin.b.pO
import kotlin.jvm.vO

@Gs
class ItemGroup(val items: List<RuleSet> = pO.a()) {

    companion object {

        object strings {
            private val f: Array<String> = {
                val sb = Array<String>(5) { "" }
                val next = guard("", 0, 10, 73, 0, sb)
                guard("", 0, 4, 75, next, sb)
                sb
            }()

            // Decodes the length-prefixed chunks of str into strArray from slot on and returns the next free slot.
            private fun guard(str: String, advance: Int, length: Int, key: Int, slot: Int, strArray: Array<String>): Int {
                val input: String = str.substring(advance, advance + length)
                val t: CharArray = input.toCharArray()
                if (t.size < 2) {
                    t[0] = (t[0].code xor 0x29).toChar()
                }
                val len = t.size
                for (i in 0 until len) {
                    // Each char is XORed with key xor a constant chosen by its position modulo 7,
                    // so positions 0 and 7 both use 62; a one-char chunk is first XORed with 0x29.
                    t[i] = (t[i].code xor (key xor when (i % 7) {
                        0 -> 62
                        1 -> 55
                        2 -> 95
                        3 -> 118
                        4 -> 34
                        5 -> 22
                        else -> 41
                    })).toChar()
                }
                strArray[slot] = String(t).intern()
                val strIdx = advance + length
                if (strIdx < str.length) {
                    // The char right after a chunk gives the next chunk's length; that chunk
                    // starts one past it and goes into the next slot.
                    return guard(str, strIdx + 1, str[strIdx].code, key, slot + 1, strArray)
                }
                return slot + 1
            }
            operator fun get(idx: Int) = f[idx]
        }

        @vO
        fun write(self: ItemGroup, out: Hd, tD: GD) {
            if (self.items != pO.a<RuleSet>() || out.a(tD, 0))
                out.a(tD, 0, Hl(RuleSetSerializer), self.items)
        }
    }

    override fun toString(): String = strings[2] + items + ""

    override fun hashCode(): Int = items.hashCode()

    override fun equals(other: Any?) = this === other || other is ItemGroup && items == other.items
}
