/*
 * Wraps resource metadata JSON and exposes authorization_servers as a nullable list of strings.
 */
package com.jetbrains.toolbox.platform.oauth.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@JvmInline
value class OAuthProtectedResourceMetadata(
    private val json: JsonObject
) {
    /**
     * The list is rebuilt from the JSON on each access, not cached.
     */
    val authorizationServers: List<String>?
        get() = json.listOrNull("authorization_servers") { it.stringValue() }

    override fun toString(): String = json.toString()
}
