/*
 * Holds an error response's JSON object unchanged and exposes only its raw JSON text through
 * toString.
 */
package com.jetbrains.toolbox.platform.oauth.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@JvmInline
value class OAuthErrorResponse(
    private val json: JsonObject
) {
    override fun toString(): String = json.toString()
}
