/*
 * Pairs a feed's tools, services and plugins with the FeedSource they came from.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.tools.model.FeedSource
import com.jetbrains.toolbox.feed.Plugin
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.feed.Tool

/**
 * Equality compares all four values, including the private services and plugins.
 */
data class FeedV2WithSource internal constructor(val tools : Collection<Tool>, private val services : Collection<Service>, private val plugins: Collection<Plugin>, val source: FeedSource)
