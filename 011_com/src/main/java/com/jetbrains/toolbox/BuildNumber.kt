/*
 * Wraps a version string so builds can be ordered part by part. The parts come from splitting on
 * every separator that versionRegex matches, and componentComparator compares them pairwise. When
 * all shared parts are equal, the build with more parts is greater.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class BuildNumber(val value: String) : Comparable<BuildNumber> {
    companion object {
        val ZERO = BuildNumber("0")

        // numeric comparison first, then lexicographic for non-numeric components
        private val componentComparator: Comparator<String> =
            compareBy<String> {
                // A part that is not a number maps to null, and null sorts before any numeric
                // part.
                it.toBigIntegerOrNull()
            }.thenBy {
                it
            }
        private val versionRegex = Regex("[()._\\-;:/,\\s+~]")
    }

    val components: List<String>
        get() = value.split(versionRegex)

    override operator fun compareTo(other: BuildNumber): Int {
        val c = components
        val oc = other.components
        val integer =
            c.asSequence().zip(oc.asSequence(), componentComparator::compare).firstOrNull { it != 0 }
        // If every shared part is equal, the longer build is greater. For example, 223.1 sorts
        // below 223.1.2 because 2 - 3 is negative.
        return integer ?: (c.size - oc.size)
    }

    fun majorVersion(): String {
        // Only '.' is used here, so "2023-1" has "2023-1" as its major version.
        return this.value.split('.').first()
    }

    override fun toString(): String {
        return value
    }
}
