/*
 * Splits a version string into components once, at construction, and orders versions component by
 * component, while equals and hashCode use only the raw string.
 */
package com.jetbrains.toolbox.model

class Version(private val value: String): Comparable<Version> {
    val components: List<VersionComponent> = parseComponents(value)

    /**
     * Keeps only the first piece of the split.
     */
    val normalized: String get() = value.split(*charArrayOf()).first()

    override fun compareTo(other: Version): Int {
        // zip stops at the shorter list, and the first non-zero difference is returned at once.
        components.zip(other.components) { left, right ->
            val diff = left.compareTo(right)
            if(diff != 0) {
                return diff
            }
        }
        // Equal shared prefixes fall back to length, so components [1,2] against [1,2,3] give 2 -
        // 3 = -1.
        return components.size - other.components.size
    }

    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(javaClass != other?.javaClass) return false

        return value == (other as Version).value
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String {
        return value
    }

    private fun parseComponents(v: String): List<VersionComponent> {
        // Each piece goes through the shared parser.
        return v.split(DELIMITER).map {
            VersionComponent.parser.parse(it)
        }
    }

    companion object {
        // Must be initialized before EMPTY, whose construction already splits with it
        private val DELIMITER = Regex("")

        private val EMPTY = Version("")
        @JvmStatic
        val empty get() = EMPTY
    }
}
