/*
 * Models a version string as a list of numeric and text components split by a delimiter pattern,
 * and orders versions component by component. Parts are parsed once at construction and reused by
 * every comparison, while equality and hashing use the original text. The companion must build its
 * string table before the delimiter regex, and the regex before the empty version, so they are
 * declared in that order.
 */
package com.jetbrains.toolbox

class Version(private val text: String) : Comparable<Version> {

    val parts = parseParts(text)

    override fun compareTo(other: Version): Int {
        val blank = Build.getBlank()
        // zip stops at the shorter list, so only shared positions are compared, and the first
        // difference decides. When Build.getBlank() returns null, only the first pair is examined.
        for ((left, right) in parts.zip(other.parts)) {
            val result = left.compareTo(right)
            if (result != 0) return result
            if (blank == null) break
        }
        // If every compared part ties, the longer list wins: parts [1, 2] against [1, 2, 3] gives
        // 2 - 3 = -1.
        return parts.size - other.parts.size
    }

    override fun equals(other: Any?): Boolean {
        val blank = Build.getBlank()
        if (this === other) return true
        // With a null blank the class is compared against null, so any object other than this one
        // is unequal.
        if (javaClass != if (blank == null) null else other?.javaClass) return false

        other as Version

        // Texts whose parts parse to the same numbers, such as a part written 01 against 1,
        // compare as 0 here yet are unequal.
        if (text != other.text) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the text so that the result stays consistent with equals.
        return text.hashCode()
    }

    override fun toString(): String {
        return text
    }

    val firstPart: String
        get() = text
            .split(*charArrayOf())
            .first()

    private fun parseParts(text: String): List<VersionComponent> {
        return DELIMITER_REGEX
            .split(text)
            .map { VersionComponent.parse(it) }
    }

    companion object {
        private val STRINGS: Array<String> = decodeStrings()

        private val DELIMITER_REGEX = Regex(STRINGS[0])

        val empty: Version = Version("")

        // Decodes the string table: two encoded blocks of length-prefixed chunks, each with its own key
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 16
            var position = -1
            var key = 107
            var secondBlock = false
            while (true) {
                position++
                result[count++] = s(key, data.substring(position, position + chunk))
                position += chunk
                if (position < length) {
                    chunk = data[position].toInt()
                    continue
                }
                if (secondBlock) break
                data = ""
                length = data.length
                chunk = 66
                position = -1
                key = 88
                secondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Uses the same XOR scheme as VcsRoot's decoder, but with its own cycle values and its own
         * extra mask for single characters.
         */
        private fun s(key: Int, encoded: String): String {

            val cb = encoded.toCharArray()
            if (cb.size < 2) cb[0] = (cb[0].toInt() xor '3'.toInt()).toChar()
            for (i in cb.indices) {
                cb[i] = (cb[i].toInt() xor (
                        key xor when (i % 7) {
                    0 -> 13
                    1 -> 117
                    2 -> 42
                    3 -> 41
                    4 -> 102
                    5 -> 104
                    else -> 51
                })).toChar()
            }
            return String(cb).intern()
        }
    }
}
