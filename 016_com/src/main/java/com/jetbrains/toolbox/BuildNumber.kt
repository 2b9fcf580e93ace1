/*
 * Wraps a build number read from props and gives it value semantics: equality, hashing and
 * ordering all use that one integer. The key passed to props comes from a string table that the
 * companion decodes once, on first use.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class BuildNumber(val props: fR) : Comparable<BuildNumber> {

    val isPositive: Boolean
        get() = number > 0
    /**
     * Not cached: each access goes through props again, so the value follows whatever props
     * returns at that moment.
     */
    val number: Int
        get() = props.a(strings[1]).readInt(0)

    override fun equals(other: Any?): Boolean {
        return other is BuildNumber && number == other.number
    }

    override fun hashCode(): Int {
        return number.hashCode()
    }

    /**
     * Subtracts, so 5 against 3 gives 2 and 3 against 5 gives -2, which agrees with equals because
     * both look at number alone.
     */
    override fun compareTo(other: BuildNumber): Int {
        return number - other.number
    }

    companion object {
        private val strings:Array<String> = decodeStrings()
    }
}

// Builds the string table from its encoded form.
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(3)
    var count = 0
    val data = ""
    val length = data.length
    var chunkLength = 4
    var offset = -1
    while (true) {
        // Each chunk starts one char past the old offset; that skipped char holds the chunk's
        // length. With the first length 4, chunk one is data[0..4), data[4] gives the next length,
        // and chunk two starts at 5.
        offset++
        decoded[count++] = decodeChunk(121, unmask(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) break
        chunkLength = data[offset].code
    }
    return decoded as Array<String>
}

/**
 * Private at top level, so it is visible only in this file and does not clash with the same-named
 * helpers elsewhere in the package.
 */
private fun unmask(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x10).toChar()
    }
    return chars
}

private fun decodeChunk(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 123
            1 -> 84
            2 -> 118
            3 -> 12
            4 -> 68
            5 -> 33
            else -> 16
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
