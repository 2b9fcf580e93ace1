/*
 * Models one piece of a version string as either a number or a text label, ordered so that every
 * number ranks above every label. from() returns a Num when the piece parses as an Int; otherwise
 * it maps the piece, by case-insensitive prefix, to an entry of a fixed label table. That table is
 * built once, when the companion is first used, by unpacking packed strings.
 */
package com.jetbrains.toolbox.datamodel

sealed class VersionPart : Comparable<VersionPart> {

    class Str(private val s: String) : VersionPart() {
        /**
         * Between two Str values, String.compareTo decides, which is case-sensitive by char code.
         */
        override fun compareTo(other: VersionPart): Int {
            return when (other) {
                is Num -> -1
                is Str -> this.s.compareTo(other.s)
            }
        }

        override fun toString() = s
    }

    class Num(private val i: Int) : VersionPart() {
        override fun compareTo(other: VersionPart): Int {
            return when (other) {
                is Str -> 1
                is Num -> this.i.compareTo(other.i)
            }
        }

        override fun toString() = i.toString()
    }

    companion object {
        /**
         * from() reads indices up to 16, so all 17 slots must be filled before it runs.
         */
        private val encodedStrings = encodeStrings()

        fun from(str: String): VersionPart {
            // toIntOrNull accepts a sign and leading zeros, so "012" becomes Num(12). A value
            // beyond Int range falls through to the label mapping.
            str.toIntOrNull()?.also { return Num(it) }

            // Branches are tried top to bottom, and the first matching prefix wins.
            return when {
                str.startsWith(encodedStrings[12], true) -> {
                    Str(encodedStrings[11])
                }

                str.startsWith(encodedStrings[10], true) -> {
                    Str(encodedStrings[5])
                }

                str.startsWith("", true) -> {
                    Str(encodedStrings[9])
                }

                str.startsWith(encodedStrings[3], true) -> {
                    Str(encodedStrings[13])
                }

                str.startsWith(encodedStrings[0], true) -> {
                    Str(encodedStrings[7])
                }

                str.startsWith(encodedStrings[8], true) -> {
                    Str(encodedStrings[6])
                }

                str.startsWith(encodedStrings[1], true) || str.startsWith(
                    encodedStrings[16], true
                ) || str.startsWith(encodedStrings[14], true) -> {
                    Str(encodedStrings[4])
                }

                else -> {
                    Str(encodedStrings[15])
                }
            }
        }

        private fun encodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(17)
            // The first call returns the next free slot, so the second call appends right after
            // it.
            val count = unpack("", 3, 28, strings, 0)
            unpack("", 7, 18, strings, count)
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        // Every segment after the first is preceded by a char holding its length
        private fun unpack(packed: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
            // Each decoded segment goes into the next slot from start, and the returned count is
            // one past the last slot written.
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                target[count++] = encodeChars(mask, toXorChars(packed.substring(index, index + length)))
                index += length
                // The loop ends once the cursor reaches the end, so the last segment has no
                // trailing length char.
                if (index >= packed.length) {
                    return count
                }
                length = packed[index].code
                index++
            }
        }

        private fun toXorChars(arg: String) = arg.toCharArray().apply {
            if (size < 2) {
                this[0] = (this[0].code xor 0x4f).toChar()
            }
        }

        private fun encodeChars(mask: Int, arg: CharArray): String {
            return arg.foldIndexed(StringBuilder(arg.size)) { index, sb, ch ->
                val append = when (index % 7) {
                    0 -> 124
                    1 -> 21
                    2 -> 26
                    3 -> 51
                    4 -> 126
                    5 -> 100
                    6 -> 79
                    else -> error("No way")
                }
                sb.append((ch.code xor mask xor append).toChar())
            }.toString().intern()
        }
    }
}
