/*
 * Holds a name, version and path as a serializable message. The companion's write emits the three
 * properties as elements 0 to 2. The hidden constructor rebuilds an instance and throws when any
 * property is missing from the input, taking the error text from a string table that is built once
 * when the companion loads.
 */
package com.jetbrains.toolbox

import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Il

@Gs
@Gr("acceptLAAndInstallApplication")
class AcceptLAAndInstallApplication(
    val name: String,
    val version: String,
    val path: String
) : BaseMessage() {

    // seen1 holds one bit per property that was present in the input.
    @Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
    constructor(
        seen1: Int,
        name: String?,
        version: String?,
        path: String?,
        serializationConstructorMarker: Il?
    ) : this(
        if ((seen1 and 1) == 0) throw bn(STRINGS[5]) else name!!,
        if ((seen1 and 2) == 0) throw bn(STRINGS[3]) else version!!,
        if ((seen1 and 4) == 0) throw bn(STRINGS[0]) else path!!
    )

    companion object {

        private val STRINGS: Array<String> = decodeStrings()

        @JvmField
        val companionInstance = AcceptLAAndInstallApplicationCompanion(null)

        // Properties go out as elements 0, 1 and 2 in declaration order, after writeBase, which
        // adds none.
        @JvmStatic
        fun write(n: AcceptLAAndInstallApplication, hd: Hd, gd: GD) {
            BaseMessage.writeBase(n, hd, gd)
            hd.a(gd, 0, n.name)
            hd.a(gd, 1, n.version)
            hd.a(gd, 2, n.path)

        }

        // Fills the string table from two length-prefixed encoded segments, each with its own key.
        private fun decodeStrings(): Array<String> {
            val strings = Array(6) { "" }
            // The first segment fills slots from 0 and returns the next free slot, where the
            // second segment, with its own key, continues.
            val count = decodeSegments("", '\u000b', 109, strings, 0)
            decodeSegments("", '\u0006', 74, strings, count)
            return strings
        }

        // Each pass takes length chars starting just after the current index, then reads the char
        // that follows as the length of the next segment; it stops once that position reaches the
        // end and returns the next free slot.
        private fun decodeSegments(encoded: String, firstLength: Char, key: Int, strings: Array<String>, start: Int): Int {
            var count = start
            var length = firstLength.code
            var index = -1
            while (true) {
                index++
                strings[count++] = decode(key, toChars(encoded.substring(index, index + length)))
                index += length
                if (index >= encoded.length) {
                    return count
                }
                length = encoded[index].code
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A segment of one char is XORed with 0x77 before decode applies the positional masks.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x77).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 73
                    1 -> 71
                    2 -> 31
                    3 -> 10
                    4 -> 36
                    5 -> 9
                    else -> 119
                }
                // Each char is XORed with the key XOR a mask chosen by its position modulo 7, so
                // position 9 uses the mask for 2, which is 31.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
