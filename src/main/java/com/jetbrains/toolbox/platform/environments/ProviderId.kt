/*
 * Wraps a string as a serializable provider id. toString returns the raw string, and equality and
 * hashing compare it, so instances with the same text are equal.
 */
package com.jetbrains.toolbox.platform.environments

import kotlinx.serialization.Serializable

@Serializable
class ProviderId(
    private val value: String,
) {
    override fun toString(): String {
        return value
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ProviderId) {
            return false
        }
        return value == other.value
    }
}
