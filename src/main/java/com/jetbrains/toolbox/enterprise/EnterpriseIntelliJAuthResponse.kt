/*
 * Models the result of an enterprise IntelliJ authentication request as a sealed, serializable
 * hierarchy, where the serial names "success" and "error" let a decoder choose between a
 * token-bearing success and a typed failure.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class EnterpriseIntelliJAuthResponse {
    /**
     * expiresAt may be null and is encoded as epoch seconds by the custom serializer.
     */
    @Serializable
    @SerialName("success")
    data class Success(val accessToken: String,
                       @Serializable(with = InstantAsEpochSecondsSerializer::class)
                       val expiresAt: Instant?,
                       val additionalHeaders: Map<String, String>) : EnterpriseIntelliJAuthResponse()

    @Serializable
    @SerialName("error")
    data class Error(val error: Type, val message: String) : EnterpriseIntelliJAuthResponse() {
        /**
         * By default, kotlinx serialization encodes these constants by their names.
         */
        enum class Type {
            CONNECTION_ERROR,
            LOGIN_REQUIRED,
            OTHER_ERROR
        }
    }
}
