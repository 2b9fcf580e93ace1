/*
 * Serializable status payload holding a version string and a process id, with equality and hashing
 * written out by hand over both fields so instances compare by content.
 */
package com.jetbrains.app.daemon.client.ktor.model

import kotlinx.serialization.Serializable

@Serializable
class StatusResponse(
    val version: String,
    val pid: Long,
) {
    override fun toString(): String = buildString {
        append("StatusResponse(")
        append("version=$version, ")
        append("pid=$pid")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StatusResponse) return false
        // Both fields must match, and hashCode mixes the same two fields, so equal objects always
        // hash alike.
        if (version != other.version) return false
        if (pid != other.pid) return false
        return true
    }

    override fun hashCode(): Int {
        var result = version.hashCode()
        result = 31 * result + pid.hashCode()
        return result
    }
}
