/*
 * Wraps one required JsonObject on top of a BaseSetting. The hidden constructor accepts it only
 * when bit 1 of seen1 is set. write emits the base part and then the object at index 0, passing
 * JsonObjectSerializer along with it. Error strings come from a companion table that is built once
 * when the companion initializes.
 */
package com.jetbrains.toolbox

import c.b.Ia
import c.b.Ib
import c.b.b.Im
import c.b.bn
import c.b.c.IX
import c.b.d.J5
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

@Ib
@Ia("installFeedjet")
class InstallFeedjetParams : BaseSetting {
    val settings: JsonObject

    @Deprecated(
            message = "This synthesized declaration should not be used directly",
            replaceWith = ReplaceWith(""),
            level = DeprecationLevel.HIDDEN
    )
    constructor(
            seen1: Int,
            settings: JsonObject?,
            serializationConstructorMarker: J5?
    ) : super(seen1, null) {
        // seen1 = 0 throws here, and seen1 = 1 with a null settings fails at !! instead.
        if ((seen1 and 1) == 0) {
            throw bn(strings[0])
        }
        this.settings = settings!!
    }

    companion object {
        private val strings: Array<String> = ArrayList<String>().apply {
            unpack(this, "", 4, 13)
            unpack(this, "", 10, 68)
        }.toTypedArray()

        @JvmStatic
        fun write(self: InstallFeedjetParams, output: IX, descriptor: Im) {
            BaseSetting.write(self, output, descriptor)
            output.a(descriptor, 0, JsonObjectSerializer, self.settings)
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
                // The char right after a chunk gives the next chunk's length. With firstLength 3
                // over "abc", then char 2, then "de", the loop yields two strings and stops when
                // start reaches 6. A chunk that runs past the end makes substring throw.
                length = packed[start].code
                start++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only one-char chunks get this extra XOR, whose value equals the mask at index 6.
                // An empty chunk fails here on chars[0].
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 110
                    1 -> 70
                    2 -> 86
                    3 -> 73
                    4 -> 19
                    5 -> 48
                    else -> 67
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
