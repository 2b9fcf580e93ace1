/*
 * Parses a version string into segments split on dots and hyphens and orders versions one segment
 * at a time.
 */
package com.jetbrains.toolbox

class Version2(asString: String) : Comparable<Version2> {
    private val version = asString

    /**
     * The return inside fold leaves compareTo at the first unequal pair. When one list is a prefix
     * of the other, the longer one wins, so 1.2 sorts before 1.2.1.
     */
    override fun compareTo(other: Version2): Int =
            segments.zip(other.segments).fold(0) { r, e ->
                if (r != 0) return r
                e.first.compareTo(e.second)
            }.let { if (it != 0) it else segments.size - other.segments.size }

    override fun equals(other: Any?) =
            this === other ||
                    if (other?.javaClass != javaClass) false
                    else version == (other as Version2).version

    override fun hashCode() = version.hashCode()

    override fun toString(): String = version

    /**
     * Splits only on dots, so 2-beta yields 2-beta.
     */
    val mainPart: String
        get() = version.split('.').first()

    /**
     * Relies on version being initialised first, since properties initialise in declaration order.
     */
    val segments: List<SettingValue> = parseSegments(this.version)

    private fun parseSegments(s: String) = separatorPattern.split(s).map { SettingValue.parse(it) }

    companion object {
        private val separatorPattern = Regex("[-.]")
        @JvmStatic
        val EMPTY = Version2("")
    }
}
