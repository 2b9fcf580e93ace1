/*
 * Wraps a text version part that compares case-sensitively with another StringComponent and ranks
 * below any other kind, so a numeric part outranks a text part from either side.
 */
package com.jetbrains.toolbox.model

class StringComponent(private val value: String): VersionComponent() {
    override fun compareTo(other: VersionComponent): Int {
        return if(other is StringComponent) {
            value.compareTo(other.value)
        } else {
            -1
        }
    }

    override fun toString(): String {
        return value
    }
}
