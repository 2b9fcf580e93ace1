/*
 * Holds an immutable pair of integers, major and minor, with value equality: equals compares both
 * components and hashCode combines them, so equal pairs hash alike. toString joins the components
 * with two labels that the companion restores when the class loads.
 */
package com.jetbrains.toolbox

class IntPair {
    val major: Int
    val minor: Int

    /**
     * Constructs a new `IntPair`.
     *
     * @param major the `int` value of the major component.
     * @param minor the `int` value of the minor component.
     */
    constructor(major: Int, minor: Int) {
        this.major = major
        this.minor = minor
    }

    override fun toString(): String {
        // The output is labels[0], major, labels[1], then minor; the trailing empty string adds
        // nothing.
        return labels[0] + major + labels[1] + minor + ""
    }

    override fun hashCode(): Int {
        var result = major
        // Folds minor into major with the multiplier 31; for example (1, 2) gives 31 * 1 + 2 = 33.
        result = 31 * result + minor
        return result
    }

    override fun equals(other: Any?): Boolean {
        // Identity short-circuits to true; any non-IntPair, null included, is unequal.
        if (this === other) return true
        if (other !is IntPair) return false

        if (major != other.major) return false
        if (minor != other.minor) return false

        return true
    }

    companion object {
        /**
         * Static companion state is set up before any instance exists, so every toString call
         * finds the labels ready.
         */
        private val labels: Array<String> = decodeLabels()

        @JvmStatic
        val ZERO: IntPair = IntPair(0, 0)

        // restores the masked text pieces used by toString; the block is made of length-prefixed chunks
        private fun decodeLabels(): Array<String> {
            val result = Array(2) { "" }
            var count = 0
            val source = ""
            var chunkLength = 8
            var position = -1
            while (true) {
                position++
                result[count++] = unmask(75, flip(source.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= source.length)
                    break
                chunkLength = source[position].code
            }
            return result
        }

        private fun flip(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-char chunk is altered here; longer chunks pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4c).toChar()
            }
            return chars
        }

        private fun unmask(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 55
                    1 -> 105
                    2 -> 21
                    3 -> 33
                    4 -> 75
                    5 -> 81
                    else -> 76
                }
                // Each char is XORed with seed XOR a key picked by index mod 7, so the keys repeat
                // every seven chars and applying it twice restores the input.
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            // intern returns the pooled canonical instance of the string.
            return String(chars).intern()
        }
    }
}
