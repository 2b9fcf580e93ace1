/*
 * Models the error outcome of preparing an environment as a serializable
 * PrepareEnvironmentResponse that carries a list of failures, with value equality and a Builder
 * for setting that list before construction.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * When this is serialized as a PrepareEnvironmentResponse, the name "error" identifies this
 * subtype.
 */
@Serializable
@SerialName("error")
@JsonClassDiscriminator("type")
public class PrepareEnvironmentError(
    @SerialName("failures")
    public val failures: List<PrepareEnvironmentFailure>,
) : PrepareEnvironmentResponse {
    override fun toString(): String = buildString {
        append("PrepareEnvironmentError(")
        append("failures=$failures")
        append(")")
    }

    /**
     * Equality depends only on failures compared as lists, so element order and duplicates matter.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrepareEnvironmentError) return false
        if (failures != other.failures) return false
        return true
    }

    override fun hashCode(): Int {
        val result = failures.hashCode()
        return result
    }

    public class Builder {
        public lateinit var failures: List<PrepareEnvironmentFailure>

        /**
         * Reading failures before it is assigned throws UninitializedPropertyAccessException, so
         * it must be set first.
         */
        internal fun build(): PrepareEnvironmentError = PrepareEnvironmentError(
            failures = failures,
        )
    }
}
