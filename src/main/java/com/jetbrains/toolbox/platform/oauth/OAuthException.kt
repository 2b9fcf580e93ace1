package com.jetbrains.toolbox.platform.oauth

import kotlinx.serialization.json.JsonObject

/**
 * Private constructor: instances can only be created inside this class.
 */
class OAuthException(
    message: String,
    /**
     * HTTP response code from the OAuth service.
     */
    private val responseCode: Int? = null,
    /**
     * Raw body of OAuth service's response, if any.
     */
    private val response: JsonObject? = null,
    cause: Throwable? = null
) : RuntimeException(message, cause)
