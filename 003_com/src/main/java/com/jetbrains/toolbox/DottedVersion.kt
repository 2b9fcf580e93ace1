/*
 * Splits a version string with a regex into Value parts and orders versions part by part, with
 * NumericVersionPart and TextVersionPart deciding each step. Equality and hashing use the raw
 * string instead, so versions that compare as zero may still be unequal.
 */
package com.jetbrains.toolbox

import kotlin.text.Regex

class DottedVersion(private val asString: String): Comparable<DottedVersion> {

    val parts = asString.parse()

    override fun compareTo(other: DottedVersion): Int {
        parts.zip(other.parts).forEach { (thisPart, otherPart) ->
            val compareResult = thisPart.compareTo(otherPart)
            if (compareResult != 0) return compareResult
        }
        // When one part list is a prefix of the other, the longer one sorts later: sizes 2 and 3
        // give -1.
        return parts.size - other.parts.size
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        return asString == (other as DottedVersion).asString
    }

    fun getFirstPart() = asString.split(*charArrayOf()).first()

    override fun hashCode(): Int {
        return asString.hashCode()
    }

    override fun toString(): String {
        return asString
    }

    private fun String.parse(): List<Value> = separatorPattern.split(this).map { Value.parseValue(it) }

    companion object {
        private val separatorPattern = Regex("")

        @JvmStatic
        val EMPTY = DottedVersion("")
    }
}
