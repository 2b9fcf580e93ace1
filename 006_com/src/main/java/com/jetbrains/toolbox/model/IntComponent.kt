/*
 * Wraps an integer version part that compares numerically with another IntComponent and ranks
 * above any other kind of VersionComponent.
 */
package com.jetbrains.toolbox.model

class IntComponent(private val value: Int): VersionComponent() {
    override fun compareTo(other: VersionComponent): Int {
        return if(other is IntComponent) {
            value.compareTo(other.value)
        } else {
            1
        }
    }

    override fun toString(): String {
        return value.toString()
    }
}
