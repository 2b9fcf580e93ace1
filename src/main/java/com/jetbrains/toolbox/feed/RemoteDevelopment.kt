/*
 * Decodes a feed item's remote-development JSON via kotlinx.serialization; absent keys leave both
 * properties null.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteDevelopment(

    @SerialName("client_feed_url")
    private val clientFeedUrl: String? = null,

    @SerialName("embedded_client")
    val embeddedClient: EmbeddedClient? = null
)
