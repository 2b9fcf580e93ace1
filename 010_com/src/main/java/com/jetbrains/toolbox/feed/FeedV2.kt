package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * Services and plugins are private but still serialized; only tools is readable outside.
 */
@Serializable
data class FeedV2(
    val tools: Set<Tool>,
    private val services: Set<Service>,
    private val plugins: Set<Plugin>
)
