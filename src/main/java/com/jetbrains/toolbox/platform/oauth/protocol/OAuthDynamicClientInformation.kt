/*
 * Wraps a JSON object without copying fields: client_id and the nullable client_secret are read on
 * every access, and toString returns the raw JSON.
 */
package com.jetbrains.toolbox.platform.oauth.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@JvmInline
value class OAuthDynamicClientInformation(
    private val json: JsonObject
) {
    val clientId: String
        get() = json.string("client_id")

    val clientSecret: String?
        get() = json.stringOrNull("client_secret")

    override fun toString(): String = json.toString()
}
