/*
 * A value type that pairs a product name with a version string. Equality and hashing use both
 * fields, and toString joins them with labels from the type's own decoded string table. NONE is a
 * shared instance with an empty version and a name taken from that table. File-private helpers
 * build the five-entry table once, when the companion object loads.
 */
package com.jetbrains.toolbox

class ProductVersion(val name: String, val version: String) {

    /**
     * name hash times 31 plus version hash, so instances equal under equals always hash alike.
     */
    override fun hashCode(): Int {
        return name.hashCode() * 31 + version.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProductVersion) return false

        return (name == other.name) && (version == other.version)
    }

    override fun toString(): String {
        return "${strings[0]}$name${strings[2]}$version"
    }

    companion object {
        /**
         * This must stay above NONE: companion properties initialize in declaration order, and
         * NONE reads strings[4].
         */
        private val strings: Array<String> = buildStrings()
        @JvmStatic val NONE: ProductVersion = ProductVersion(strings[4], "")
    }
}

// Decodes the string table: two encoded blocks, each a run of length-prefixed segments.
private fun buildStrings(): Array<String> {
    // Five slots, each filled with a segment whose size comes from the preceding length character.
    // The second block restarts with its own initial length and key.
    val strings: Array<String> = Array(5, { _ -> "" })
    var index = 0
    var `val`: Char = 17.toChar()
    var key = 70
    var secondBlock = false
    var i = -1
    var string = ""
    var length = string.length
    while (true) {
        i++
        val buffer = string.substring(i, i + `val`.toInt())
        strings[index++] = decodeString(key, decodeChars(buffer))
        i += `val`.toInt()
        if (i < length) {
            `val` = string[i]
            continue
        }
        if (secondBlock) return strings
        string = ""
        length = string.length
        `val` = 7.toChar()
        key = 36
        secondBlock = true
        i = -1
    }
}

/**
 * Only single-character segments get the extra XOR.
 */
private fun decodeChars(array: String): CharArray {
    val chars = array.toCharArray()
    if (chars.size < 2)
        chars[0] = (chars[0].toInt() xor 99).toChar()
    return chars
}

/**
 * XORs each character in place with a mask chosen by its position modulo 7 combined with the key,
 * then interns the result.
 */
private fun decodeString(param: Int, chars: CharArray): String {
    chars.forEachIndexed({ index, char ->
        run {
            when (index % 7) {
                6 -> chars[index] = (char.toInt() xor (99 xor param)).toChar()
                0 -> chars[index] = (char.toInt() xor (109 xor param)).toChar()
                5 -> chars[index] = (char.toInt() xor (35 xor param)).toChar()
                1 -> chars[index] = (char.toInt() xor (38 xor param)).toChar()
                4 -> chars[index] = (char.toInt() xor (119 xor param)).toChar()
                2 -> chars[index] = (char.toInt() xor (80 xor param)).toChar()
                3 -> chars[index] = (char.toInt() xor (87 xor param)).toChar()
            }
            return@run
        }
    })
    return String(chars).intern()
}
