/*
 * Holds one numeric version part: it compares by number against other numeric parts and ranks
 * above any text part.
 */
package com.jetbrains.toolbox

class IntVersionComponent(private val value: Int) : VersionComponent() {

    override fun compareTo(other: VersionComponent): Int {
        return if (other is IntVersionComponent) {
            value.compareTo(other.value)
        } else {
            1
        }
    }

    override fun toString(): String {
        return "$value"
    }
}
