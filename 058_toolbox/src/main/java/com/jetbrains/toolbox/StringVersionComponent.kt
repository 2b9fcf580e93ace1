/*
 * Holds one text version part: it compares lexicographically against other text parts and ranks
 * below any numeric part.
 */
package com.jetbrains.toolbox

class StringVersionComponent(private val value: String) : VersionComponent() {

    override fun compareTo(other: VersionComponent): Int {
        return if (other is StringVersionComponent) {
            value.compareTo(other.value)
        } else {
            -1
        }
    }

    override fun toString(): String {
        return value
    }
}
