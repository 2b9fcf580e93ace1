/*
 * Holds a version string, orders versions by comparing its separator-split pieces pairwise, and
 * bases equality and hashing on the exact string.
 */
package com.jetbrains.toolbox.platform.build.number

import kotlinx.serialization.Serializable

@Serializable(with = BuildNumberSerializer::class)
class BuildNumber(val value: String) : Comparable<BuildNumber> {

    val components: List<String>
        get() = value.split(versionRegex)

    /**
     * Negative if this is an earlier version than other,
     * 0 if they are the same,
     * positive otherwise.
     */
    override fun compareTo(other: BuildNumber): Int {
        val thisComponents = components
        val otherComponents = other.components
        // The first unequal pair decides; when one list is a prefix of the other, the longer one
        // is later, so 1.2 < 1.2.1, and 1.10 > 1.9 because the pieces compare as numbers.
        return thisComponents.asSequence().zip(otherComponents.asSequence(), componentComparator::compare).firstOrNull { it != 0 } ?: (thisComponents.size - otherComponents.size)
    }

    fun majorVersion(): String {
        return value.split(".").first()
    }

    fun semVersion(): String = value.split(".").take(3).joinToString(".")

    override fun toString(): String = value

    override fun hashCode(): Int = value.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BuildNumber) return false

        if (value != other.value) return false
        return true
    }

    companion object {
        val versionRegex = Regex("[()._\\-;:/,\\s+~]")
        /**
         * Pieces compare as integers of any size, a non-numeric piece maps to null and sorts
         * before any number, and ties fall back to string order.
         */
        private val componentComparator: Comparator<String> = compareBy<String> { it.toBigIntegerOrNull() }.then(naturalOrder<String>())
        val ZERO = BuildNumber("0")

    }

}
