/*
 * Integer version component: it compares numerically with other numeric parts (10 above 9) and
 * ranks above every other kind of part.
 */
package com.jetbrains.toolbox

class NumericVersionPart(private val value: Int) : VersionPart() {

    override fun compareTo(other: VersionPart): Int {
        return if (other is NumericVersionPart) {
            value.compareTo(other.value)
        } else {
            1
        }
    }

    override fun toString(): String {
        return value.toString()
    }
}
