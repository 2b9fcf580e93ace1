/*
 * Holds two required strings on top of a BaseSetting and moves them by field position. The hidden
 * constructor takes a bit mask of the supplied fields and throws when either is missing. write
 * emits the base part first and then each field at the index tied to that field's bit. The
 * companion fills its string table once through unpack, toChars and decode, and the constructor
 * draws its error arguments from that table.
 */
package com.jetbrains.toolbox

import c.b.Ia
import c.b.Ib
import c.b.b.Im
import c.b.bn
import c.b.c.IX
import c.b.d.J5

@Ib
@Ia("installApplication")
class InstallApplicationParams : BaseSetting {
    val itemId: String
    val channelId: String

    @Deprecated(
            message = "This synthesized declaration should not be used directly",
            replaceWith = ReplaceWith(""),
            level = DeprecationLevel.HIDDEN
    )
    constructor(
            seen1: Int,
            itemId: String?,
            channelId: String?,
            serializationConstructorMarker: J5?
    ) : super(seen1, null) {
        // Bit 1 of seen1 marks itemId and bit 2 marks channelId. With seen1 = 3 both checks pass,
        // while seen1 = 1 assigns itemId and then throws at the second check. A set bit with a
        // null value fails at !! instead.
        if ((seen1 and 1) == 0) {
            throw bn(strings[3])
        }
        this.itemId = itemId!!
        if ((seen1 and 2) == 0) {
            throw bn(strings[2])
        }
        this.channelId = channelId!!
    }

    companion object {
        private val strings: Array<String> = ArrayList<String>().apply {
            unpack(this, "", 10, 124)
            unpack(this, "", 7, 70)
        }.toTypedArray()

        @JvmStatic
        fun write(self: InstallApplicationParams, output: IX, descriptor: Im) {
            BaseSetting.write(self, output, descriptor)
            // Indices 0 and 1 must stay paired with bits 1 and 2 in the constructor.
            output.a(descriptor, 0, self.itemId)
            output.a(descriptor, 1, self.channelId)
        }

        // Decodes consecutive encrypted chunks; every chunk after the first is preceded by its length.
        private fun unpack(target: MutableList<String>, packed: String, firstLength: Int, key: Int) {
            var length = firstLength
            var start = 0
            while (true) {
                target.add(decode(key, toChars(packed.substring(start, start + length))))
                start += length
                if (start >= packed.length) {
                    return
                }
                length = packed[start].code
                start++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 10
                    1 -> 94
                    2 -> 46
                    3 -> 101
                    4 -> 4
                    5 -> 22
                    else -> 90
                }
                // Masks repeat every seven chars. With key 124, index 0 is XORed with 124 xor 10 =
                // 118, and a second pass with the same key restores the input.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
