/*
 * Models the successful outcome of listing installed backends as a serializable
 * ListInstalledBackendsResponse that holds the backends, with value equality, a Builder, and a
 * top-level builder function.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * When this is serialized as a ListInstalledBackendsResponse, the name "success" identifies this
 * subtype.
 */
@Serializable
@SerialName("success")
@JsonClassDiscriminator("type")
public class ListInstalledBackendsSuccess(
    @SerialName("backends")
    public val backends: List<InstalledBackend>,
) : ListInstalledBackendsResponse {
    override fun toString(): String = buildString {
        append("ListInstalledBackendsSuccess(")
        append("backends=$backends")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ListInstalledBackendsSuccess) return false
        if (backends != other.backends) return false
        return true
    }

    /**
     * Hashes only backends, in line with equals, so instances whose lists are equal hash alike.
     */
    override fun hashCode(): Int {
        return backends.hashCode()
    }

    public class Builder {
        public lateinit var backends: List<InstalledBackend>

        internal fun build(): ListInstalledBackendsSuccess = ListInstalledBackendsSuccess(
            backends = backends,
        )
    }
}

/**
 * Creates a Builder, runs block on it, then builds; if block never assigns backends, build throws
 * UninitializedPropertyAccessException.
 */
public fun ListInstalledBackendsSuccess(block: ListInstalledBackendsSuccess.Builder.() -> Unit):
    ListInstalledBackendsSuccess = ListInstalledBackendsSuccess.Builder().apply(block).build()
