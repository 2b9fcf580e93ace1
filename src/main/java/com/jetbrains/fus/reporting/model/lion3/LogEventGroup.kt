/*
 * Serializable event group identified by id and version, where equality and the hash both use the
 * two fields.
 */
package com.jetbrains.fus.reporting.model.lion3

import kotlinx.serialization.Serializable

@Serializable
class LogEventGroup(val id: String, val version: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class, so a subclass instance is never equal.
        if (javaClass != other?.javaClass) return false

        other as LogEventGroup

        if (id != other.id) return false
        if (version != other.version) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // Combines both hashes as 31 * id hash + version hash.
        result = 31 * result + version.hashCode()
        return result
    }
}
