/*
 * Holds a version string as a list of comparable parts and orders versions by those parts. The
 * constructor splits the text once with the SEPARATOR regex and parses each piece with
 * ComparableValue.parse; compareTo then walks both part lists side by side. Equality and hashing
 * use the raw text instead, and toString returns that same text.
 */
package com.jetbrains.toolbox

// Strings used by this file, decoded from their encrypted form on first use.
@Suppress("UNCHECKED_CAST")
private val strings: Array<String> = run {
    val table = arrayOfNulls<String>(4)
    var count = 0
    var data = ""
    var length = data.length
    var chunk = 66
    var key = 56
    var pos = -1
    var secondPart = false
    // Each chunk after the first takes its length from the character before it. The second data
    // string is used once, with its own starting length and key.
    while (true) {
        pos++
        table[count++] = decode(key, toChars(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
            chunk = data[pos].code
            continue
        }
        if (secondPart) {
            break
        }
        data = ""
        length = data.length
        chunk = 16
        key = 42
        pos = -1
        secondPart = true
    }
    table as Array<String>
}

private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x66).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    // Each character is XORed with the key combined with a mask picked by index modulo 7; the
    // result is interned.
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 102
            1 -> 93
            2 -> 28
            3 -> 43
            4 -> 120
            5 -> 61
            else -> 102
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

class Version3(private val asString: String) : Comparable<Version3> {
    val parts: List<ComparableValue>

    init {
        this.parts = parseParts(asString)
    }

    val lastComponent: String
        get() {
            return asString.split(*charArrayOf()).last()
        }

    public override operator fun compareTo(another: Version3): Int {
        // Parts are compared in pairs up to the length of the shorter list, and the first
        // difference decides. If every shared part ties, the longer list is greater: parts [a, b]
        // against [a, b, c] gives 2 - 3 = -1.
        for (pair in parts.zip(another.parts)) {
            val valuesComparison = pair.first.compareTo(pair.second)
            if (valuesComparison != 0) {
                return valuesComparison
            }
        }
        return parts.size - another.parts.size
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null) {
            return false
        }
        if (javaClass != other.javaClass) {
            return false
        }
        // Because equality compares text, two versions whose parts compare as equal are still
        // unequal if their text differs. hashCode uses the same text, so it agrees with equals.
        return asString == (other as Version3).asString
    }

    override fun hashCode(): Int {
        return asString.hashCode()
    }

    override fun toString(): String {
        return asString
    }

    private fun parseParts(str: String): List<ComparableValue> {
        return str.split(SEPARATOR).map { ComparableValue.parse(it) }
    }

    companion object {
        private val SEPARATOR: Regex = Regex(strings[2])

        /**
         * Declared after SEPARATOR, so parsing the empty text during companion setup finds the
         * regex already built. This also means the string table is filled before this instance
         * exists.
         */
        @JvmStatic
        val empty: Version3 = Version3("")
    }
}
