package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * The tools, services, plugins and enterprise plugin hashes of a feed.
 */
@Serializable
data class FeedV2(
    val tools: Set<Tool>,
    val services: Set<Service>,
    val plugins: Set<Plugin>,
    val enterprisePluginHashes: Map<PluginId, Set<String>> = emptyMap(),
)
