/*
 * Holds a version string split into typed segments and orders versions segment by segment. The
 * string is split by `separatorRegex` and each piece is turned into a segment by `Value.parse`
 * once, at construction. `compareTo` returns the first nonzero segment comparison, falling back to
 * the segment count. Equality and hashing use only the raw text, not the parsed segments.
 */
package com.jetbrains.toolbox

class VersionNumber(asString: String) : Comparable<VersionNumber> {
    companion object {
        private val separatorRegex = "".toRegex()
        /**
         * Must stay below `separatorRegex`: companion properties initialize in order, and
         * constructing this instance already splits with the regex.
         */
        private val EMPTY = VersionNumber("")
        @JvmStatic
        fun getEmpty() = EMPTY
    }

    private val text: String = asString
    /**
     * Declared after `text` because it is computed from it during construction.
     */
    val parts: List<Value> = splitParts(text)

    fun getFirstPart() = text.split(*charArrayOf()).first()

    override fun compareTo(other: VersionNumber): Int {
        val iterator = parts.zip(other.parts).iterator()
        while (iterator.hasNext()) {
            val c = iterator.next().let { (l, r) -> l.compareTo(r) }
            if (c == 0) continue
            return c
        }

        // With segments [1, 2] against [1, 2, 3], both pairs compare as 0 and this returns 2 - 3 =
        // -1, so the shorter version sorts first.
        return parts.size - other.parts.size
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match, so a subclass instance is never equal to this one.
        if (javaClass != other?.javaClass) return false

        other as VersionNumber

        if (text != other.text) return false

        return true
    }

    override fun hashCode(): Int {
        return text.hashCode()
    }

    override fun toString(): String = text

    private fun splitParts(s: String): List<Value> = separatorRegex.split(s).map {
        Value.parse(it)
    }
}
