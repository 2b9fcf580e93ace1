/*
 * Splits a version string on dots and hyphens into parts and orders versions by comparing those
 * parts in sequence. Equality and hashing use only the raw string, not the parsed parts.
 */
package com.jetbrains.toolbox.datamodel

/**
 * Represents a composite version number, e.g. 3.2.3 or 3.2.3-6118083
 *
 * @property asString the version string representation in a form 'number_0.number_1...-number_n
 *
 */
class Version(val asString: String) : Comparable<Version> {
    companion object {
        private val versionRegex = Regex("(\\.|-)")
        val ZERO = Version("")
    }

    val components = parseVersion(asString)

    private fun parseVersion(v: String): List<VersionPart> {
        return versionRegex.split(v).map { VersionPart.from(it) }
    }

    override fun compareTo(other: Version): Int {
        for ((part, otherPart) in components.zip(other.components)) {
            val diff = part.compareTo(otherPart)
            if (diff != 0) {
                return diff
            }
        }
        // All shared parts are equal, so the version with fewer parts sorts first: 3.2 against
        // 3.2.1 gives 2 - 3 = -1.
        return components.size - other.components.size
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Version
        if (asString != other.asString) return false

        return true
    }

    fun majorVersion(): String {
        // Splits on dots only, so "3.2.3-6118083" gives "3", while "3-2" is returned whole.
        return asString.split('.').first()
    }

    override fun hashCode(): Int {
        return asString.hashCode()
    }

    override fun toString() = asString
}
