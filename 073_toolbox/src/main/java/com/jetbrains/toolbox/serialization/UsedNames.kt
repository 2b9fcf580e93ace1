/*
 * Holds a list of names, and equality, hashing and printing depend on that list alone. The public
 * constructor takes the list or a default from pl.a(). The hidden constructor takes a presence
 * mask, and the companion's writeSelf decides whether the list is written out. toString's prefix
 * comes from a string table built when the companion initializes.
 */
package com.jetbrains.toolbox.serialization

import c.b.FA
import c.b.Fz
import c.b.b.FL
import c.b.c.Gl
import c.b.d.Gt
import c.b.d.Ht
import c.b.d.Hv
import kotlin.az
import kotlin.b.pl
import kotlin.jvm.vg
import kotlin.n9
import kotlin.oq

@FA
class UsedNames {
    private val usedNames: List<String>

    @JvmOverloads
    constructor(
            usedNames: List<String> = pl.a()
    ) {
        this.usedNames = usedNames
    }

    @n9(a = "This synthesized declaration should not be used directly", b = oq(a = "", b = []), c = az.HIDDEN)
    constructor(seen1: Int, @Fz("used_names") usedNames: List<String>?, serializationConstructorMarker: Ht?) {
        // an element missing from the input keeps its default
        this.usedNames = if ((seen1 and 1) != 0) usedNames!! else pl.a()
    }

    override fun equals(other: Any?): Boolean =
            this === other || other is UsedNames && usedNames == other.usedNames

    override fun hashCode(): Int =
            usedNames.hashCode()

    override fun toString(): String =
            strings[0] + usedNames + ""

    companion object {
        private val strings: Array<String> = decodeStrings()

        @vg
        fun writeSelf(self: UsedNames, output: Gl, serialDesc: FL) {
            // Element 0 is written only when the list differs from the default or output.a returns
            // true for it; otherwise nothing is written.
            if (self.usedNames != pl.a<String>() || output.a(serialDesc, 0)) {
                output.a(serialDesc, 0, Gt(Hv.b), self.usedNames)
            }
        }

        // The string table is packed as length-prefixed chunks in two blocks, each masked with its own key
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Five slots are filled in chunk order, so a sixth chunk would index past the array.
            val table = arrayOfNulls<String>(5)
            var count = 0
            var packed = ""
            var chunkLength = '\u001b'.code
            var key = 14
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
                    key = 114
                    index = -1
                } else {
                    break
                }
            }
            return table as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Chunks of two or more characters skip this step and go to unmask as read.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x78).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters, so position 7 reuses position 0's mask,
                // combined with the block key.
                val mask = when (i % 7) {
                    0 -> 117
                    1 -> 29
                    2 -> 56
                    3 -> 70
                    4 -> 53
                    5 -> 76
                    else -> 120
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the JVM's canonical instance, so equal strings share one object.
            return String(chars).intern()
        }
    }
}
