/*
 * Holds one OAuth2 token endpoint response as a serializable value, covering both the token fields
 * of a success reply and the error fields of a failed one.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class OAuth2Token(
    @SerialName("access_token")
    public val accessToken: String? = null,
    @SerialName("id_token")
    public val idToken: String? = null,
    @SerialName("refresh_token")
    public val refreshToken: String? = null,
    public val scope: String? = null,
    @SerialName("token_type")
    public val tokenType: String? = null,
    public val error: String? = null,
    @SerialName("error_description")
    public val errorDescription: String? = null,
    @SerialName("status_code")
    public val statusCode: Long? = null,
    @SerialName("expires_in")
    public val expiresIn: Long? = null,
    @SerialName("expires_at")
    public val expiresAt: Long? = null,
    @SerialName("refresh_expires_in")
    public val refreshExpiresIn: Long? = null
)
