/*
 * Holds the tools, services and plugins read from one feed, together with their source and the
 * enterprise hash sets per plugin.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.tools.model.FeedSource
import com.jetbrains.toolbox.feed.Plugin
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.feed.Tool

data class FeedV2WithSource(
    val tools: Collection<Tool>,
    private val services: Collection<Service>,
    private val plugins: Collection<Plugin>,
    val source: FeedSource,
    val enterprisePluginHashes: Map<PluginId, Set<String>>,
)
