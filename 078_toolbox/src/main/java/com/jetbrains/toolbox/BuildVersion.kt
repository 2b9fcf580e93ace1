/*
 * Compares, equates and hashes build versions by one integer read from the wrapped property set,
 * never by the property set as a whole. The integer is looked up through ItemUtils.getInt, passing
 * 0 as the second argument, with a key taken from the companion string table. That table is filled
 * once, when the companion is first initialised.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class BuildVersion(val properties: fR) : Comparable<BuildVersion> {

    /**
     * A number of 0 or below counts as not positive.
     */
    val isPositive: Boolean
        get() = number > 0
    /**
     * Not cached: each read queries properties again, so later changes to properties show up in
     * the next comparison or hash.
     */
    val number: Int
        get() = ItemUtils.getInt(properties.a(strings[1]), 0)

    /**
     * Only number is compared, so two versions over different property sets with the same number
     * are equal; this matches hashCode.
     */
    override fun equals(other: Any?): Boolean {
            return if (other !is BuildVersion) {
                false
            } else this.number == other.number
    }

    override fun hashCode(): Int {
        return this.number
    }

    /**
     * The sign of the difference gives the order: 5 against 3 returns 2, so this version sorts
     * after the other.
     */
    override fun compareTo(version: BuildVersion): Int {
        val current = this.number
        return current - version.number
    }

    companion object {
            private val strings: Array<String>

            // decodes the string table from its encoded block
            init {
                // There are three slots, and each pass of the loop below fills the next one.
                val decoded = arrayOfNulls<String>(3)
                var count = 0
                val encoded = ""
                val length = "".length
                var chunk = 5
                var index = -1
                // Each pass decodes chunk characters starting one past index, then reads the
                // length of the next chunk from the character that follows. It stops once index
                // reaches length.
                while (true) {
                    index++
                    decoded[count++] = decodeString85(55, xorChars88(encoded.substring(index, index + chunk)))
                    index += chunk
                    if (index >= length) {
                        break
                    }
                    chunk = encoded[index].code
                }
                strings = decoded as Array<String>
            }

            /**
             * Only a one-character value is changed, by XOR with 91; longer values are returned
             * untouched.
             */
            private fun xorChars88(value: String): CharArray {
                val chars = value.toCharArray()
                if (chars.size < 2) {
                    chars[0] = chars[0].code.xor(91).toChar()
                    return chars
                }

                return chars
            }

            /**
             * Each character is XORed with key XOR a value picked by its position mod 7; for
             * example, position 8 gives 8 % 7 = 1, so it uses 55 XOR 48. The result is interned,
             * so equal strings share one instance.
             */
            private fun decodeString85(key: Int, arr: CharArray): String {
                var i = 0
                var i2 = i
                while (i < arr.size) {
                    when (i % 7) {
                        0 -> {
                            i2 = 127
                        }
                        1 -> {
                            i2 = 48
                        }
                        2 -> i2 = 44
                        3 -> {
                            i2 = 34
                        }
                        4 -> i2 = 113
                        5 -> {
                            i2 = 44
                        }
                        else -> i2 = 91
                    }
                    arr[i] = arr[i].code.xor(key.xor(i2)).toChar()
                    i++
                }
                return String(arr).intern()
            }

    }
}
