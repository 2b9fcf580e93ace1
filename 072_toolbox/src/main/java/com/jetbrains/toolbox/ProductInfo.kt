/*
 * Wraps an fR value and exposes three fields read from it by decoded property names. Two are read
 * through getString, and the third through getBoolean with a default of true. Nothing is cached:
 * each property getter calls source.a again. The companion's four constants are decoded once, in
 * two segments with keys 55 and 96, before any instance reads them.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

public class ProductInfo(source: fR) {
    private final val source: fR

    public final val productName: String
        get() {
            // The name key is strings[1], while productId below uses strings[0]. The index order
            // follows the decoding order, not the order of declaration.
            return getString(this.source.a(strings[1]))
        }

    public final val productId: String
        get() {
            return getString(this.source.a(strings[0]))
        }

    public final val isEnabled: Boolean
        get() {
            // When getBoolean cannot take a value from the looked-up entry, true is passed as the
            // fallback it may use.
            return getBoolean(this.source.a(strings[2]), true)
        }

    init {
        this.source = source
    }

    private companion object {
        val strings: Array<String> = decodeStrings()

        // Decodes the encoded string constants in two segments.
        private fun decodeStrings(): Array<String> {
            // Slots are filled in chunk order across both segments. The first segment starts with
            // a 24-character chunk, and the second starts with a 19-character chunk.
            val decoded = arrayOfNulls<String>(4)
            var count = 0
            var source = ""
            var length = "".length
            var chunkLength = 24
            var position = -1
            outer@ while (true) {
                var key = 55
                position++
                var chunk = source.substring(position, position + chunkLength)
                var segment = -1
                while (true) {
                    val value = decode(key, prepareChars(chunk))
                    if (segment == 0) {
                        decoded[count++] = value
                        position += chunkLength
                        if (position >= length) {
                            @Suppress("UNCHECKED_CAST")
                            return decoded as Array<String>
                        }
                        chunkLength = source[position].code
                    } else {
                        decoded[count++] = value
                        position += chunkLength
                        if (position < length) {
                            chunkLength = source[position].code
                            continue@outer
                        }
                        source = ""
                        length = "".length
                        chunkLength = 19
                        position = -1
                    }
                    // From here on, every chunk comes from the second source and uses key 96. The
                    // first segment's key 55 applies only inside the outer loop.
                    key = 96
                    position++
                    chunk = source.substring(position, position + chunkLength)
                    segment = 0
                }
            }
        }

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // A single-character chunk is XORed with 9 first. This is separate from the masks
                // in decode, which apply to every chunk.
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // At index 1, mask 24 with key 55 gives 55 xor 24 = 47. At index 0 of the second
                // segment, key 96 xor mask 56 gives 88.
                val mask = when (index % 7) {
                    0 -> 56
                    1 -> 24
                    2 -> 118
                    3 -> 71
                    4 -> 1
                    5 -> 109
                    else -> 9
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
