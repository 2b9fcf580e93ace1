package com.jetbrains.toolbox

/**
 * A class that holds a target value and its description.
 */
data class TargetDescriptor(val target: String, val description: String) {

    override fun hashCode(): Int {
        var result = target.hashCode()
        result = 31 * result + description.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        return this === other || (other is TargetDescriptor && target == other.target && description == other.description)
    }
}
