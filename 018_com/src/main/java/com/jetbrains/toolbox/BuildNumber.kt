package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/**
 * A generic build number for compatibility between toolbox tools,
 * the build number is not a semantic version, but can be used for comparing tools versions.
 */
@Suppress("MemberVisibilityCanBePrivate")
@Serializable
@JvmInline
value class BuildNumber(
    @Serializable(with = FeedInterningStringSerializer::class)
    val value: String,
) : Comparable<BuildNumber> {

    /**
     * Splits on any listed separator, so 1.2-rc+3 gives 1, 2, rc, 3; adjacent separators yield
     * empty components.
     */
    val components: List<String> get() = versionRegex.split(value)

    /**
     * Compares the version string with another version string
     * @return the integer value: negative, if less, positive if greater, 0 if components are equal
     * Examples:
     * 1.2.3 < 1.2.4
     * 1.12.3 > 1.2.4
     * 1.a.b < 1.2.3
     * 1.2.4 < 1.2.4.0
     * 1.2.4 < 1.2.4.1
     */
    override fun compareTo(other: BuildNumber): Int {
        val c = components
        val oc = other.components
        // zip stops at the shorter list, so when the shared prefix ties, the longer number is
        // greater, as in 1.2.4 < 1.2.4.0.
        val firstNonZero = c.asSequence()
            .zip(oc.asSequence(), componentComparator::compare)
            .firstOrNull { it != 0 }
        return firstNonZero ?: (c.size - oc.size)
    }

    fun majorVersion(): String = value.split('.').first()

    override fun toString(): String = value

    companion object {
        /**
         * The [componentComparator] compares numeric components by their value; non-numeric components sort before
         * numeric ones. Components that are equal as numbers (or both non-numeric) are compared as naturally-ordered strings.
         */
        private val componentComparator: Comparator<String> =
                compareBy<String> { it.toBigIntegerOrNull() }
                        .then(naturalOrder())

        private val versionRegex = Regex("[()._\\-;:/,\\s+~]")

        val ZERO: BuildNumber = BuildNumber("0")
    }
}
