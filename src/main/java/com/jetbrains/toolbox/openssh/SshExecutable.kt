/*
 * Serializable description of an SSH executable with value semantics, since equals and hashCode
 * both cover type, version, location and name.
 */
package com.jetbrains.toolbox.openssh

import com.jetbrains.app.daemon.openssh.SshExecutableType
import kotlinx.serialization.Serializable

@Serializable
class SshExecutable(
    val type: SshExecutableType,
    val version: String,
    val location: String,
    val name: String
) {
    override fun toString(): String {
        return "SshExecutable(type=$type, version=$version, location=$location, name=$name)"
    }

    override fun hashCode(): Int {
        // Folds the same four fields that equals compares using multiplier 31, so instances that
        // are equal always hash alike in sets and maps.
        var result = type.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + location.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Checks with `is` rather than the exact class, so a subclass instance with equal fields
        // also counts as equal.
        if (other !is SshExecutable) return false

        if (type != other.type) return false
        if (version != other.version) return false
        if (location != other.location) return false
        if (name != other.name) return false

        return true
    }
}
