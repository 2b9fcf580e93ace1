package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.platform.actions.context.DataKey

/**
 * Describes a single context requirement for an action, expressed as a sealed type
 * with two cases. [Requirement.Required] wraps a [DataKey] that must be present in the current
 * [ActionContext] for the action to be performed. [Requirement.Optional] also wraps a [DataKey]
 * but marks the requirement as non-mandatory.
 */
sealed class Requirement<T> {
    /** A [DataKey] whose [ActionContext] value is mandatory for the action to be performed. */
    class Required<T>(val key: DataKey<T>) : Requirement<T>() {
        override fun toString(): String = "Required(key=$key)"

        override fun hashCode(): Int = key.hashCode()

        /**
         * Equality depends only on the key, so wrappers of one key collapse in sets. Required and
         * Optional of the same key share a hash code but are never equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Required<*>) return false
            return key == other.key
        }
    }

    /** A [DataKey] whose [ActionContext] value is optional for the action to be performed. */
    class Optional<T>(val key: DataKey<T>) : Requirement<T>() {
        override fun toString(): String = "Optional(key=$key)"

        override fun hashCode(): Int = key.hashCode()

        /**
         * The type check keeps Optional unequal to Required for the same key.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Optional<*>) return false
            return key == other.key
        }
    }
}
