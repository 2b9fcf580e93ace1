/*
 * Models a request that carries a connection handle and a tool id, serializable under the JSON
 * keys "connectionHandle" and "toolId". Two instances are equal when both fields match. Callers
 * build one either through the constructor or through the top-level lambda function, which fills a
 * Builder and then calls its internal build.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public class ListInstalledBackendsRequest(
    @SerialName("connectionHandle")
    public val connectionHandle: String,
    @SerialName("toolId")
    public val toolId: String
) {
    override fun toString(): String = buildString {
        append("ListInstalledBackendsRequest(")
        append("connectionHandle=$connectionHandle, ")
        append("toolId=$toolId")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ListInstalledBackendsRequest) return false
        if (connectionHandle != other.connectionHandle) return false
        if (toolId != other.toolId) return false
        return true
    }

    override fun hashCode(): Int {
        var result = connectionHandle.hashCode()
        // Combines the two hashes in field order, so equal objects always hash alike, while
        // swapping the two values usually gives a different hash.
        result = 31 * result + toolId.hashCode()
        return result
    }

    public class Builder {
        /**
         * Both fields are lateinit, so build throws UninitializedPropertyAccessException if the
         * block left either one unset.
         */
        public lateinit var connectionHandle: String
        public lateinit var toolId: String

        internal fun build(): ListInstalledBackendsRequest {
            return ListInstalledBackendsRequest(
                connectionHandle = connectionHandle,
                toolId = toolId
            )
        }
    }
}

/**
 * Runs the block on a fresh Builder and then builds it, e.g. ListInstalledBackendsRequest {
 * connectionHandle = "h"; toolId = "t" }.
 */
public fun ListInstalledBackendsRequest(block: ListInstalledBackendsRequest.Builder.() -> Unit): ListInstalledBackendsRequest {
    val builder = ListInstalledBackendsRequest.Builder()
    builder.block()
    return builder.build()
}
