/*
 * Wraps a Uuid as a serializable environment id. Its equality, hash and text all come from that
 * Uuid, so two separate instances holding one Uuid match as the same key.
 */
package com.jetbrains.toolbox.platform.environments

import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

@Serializable
class EnvironmentId(private val value: Uuid) {
    override fun toString(): String {
        return value.toString()
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is EnvironmentId) {
            return false
        }
        return value == other.value
    }
}
