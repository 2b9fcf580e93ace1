/*
 * Splits version text with a regex into CapabilityValue parts and compares two versions part by
 * part. Parts are parsed once, when the object is built. Equality and hashCode use the raw text,
 * not the parts. So two versions can compare as 0 yet still be unequal.
 */
package com.jetbrains.toolbox.model

/**
 * Sortable version class.
 */
class Version(private val text: String) : Comparable<Version> {

    companion object {
        private val strings = arrayOfNulls<String>(4).also {
            val count = unpack("", 8, 3, it, 0)
            unpack("", 5, 85, it, count)
        }

        /**
         * Compiled once from the decoded table and shared by every instance's parse.
         */
        private val separator = Regex(strings[3]!!)

        @JvmStatic
        val empty = Version("")
    }

    val firstPart get() = text.split(*charArrayOf()).first()

    /**
     * Relies on the companion's separator being initialized before any instance exists.
     */
    val parts = parse(text)

    override fun compareTo(other: Version): Int {
        // zip stops at the shorter list, so only common positions are compared here.
        for ((x, y) in parts.zip(other.parts)) {
            val c = x.compareTo(y)
            if (c != 0) {
                return c
            }
        }

        // Example: parts [1,2] against [1,2,0] match on both shared pairs, giving 2 - 3 = -1, so
        // the longer version ranks higher.
        return parts.size - other.parts.size
    }

    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        javaClass != other?.javaClass -> false
        else -> text == (other as Version).text
    }

    override fun hashCode(): Int = text.hashCode()

    override fun toString(): String = text

    /**
     * Each regex-separated piece becomes one part, whose type is chosen by CapabilityValue.parse.
     */
    private fun parse(v: String): List<CapabilityValue> = separator.split(v).map { CapabilityValue.parse(it) }

}

// Splits a block into length-prefixed pieces (the first length is passed in) and decodes them into out from start on
private fun unpack(block: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
    var count = start
    var pos = 0
    var length = firstLength
    while (true) {
        out[count++] = decrypt(key, xorChars(block.substring(pos, pos + length)))
        pos += length
        if (pos >= block.length) return count
        length = block[pos].toInt()
        pos++
    }
}

private fun xorChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) cs[0] = (cs[0].toInt() xor 0x06).toChar()
    return cs
}

private fun decrypt(key: Int, cs: CharArray): String {
    for (index in cs.indices) {
        val mask = when (index % 7) {
            0 -> 0x43
            1 -> 0x56
            2 -> 0x01
            3 -> 0x27
            4 -> 0x50
            5 -> 0x09
            else -> 0x06
        }
        cs[index] = (cs[index].toInt() xor (key xor mask)).toChar()
    }
    return String(cs).intern()
}
