package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

/**
 * Data class representing the feed item list model.
 *
 * The feed item list contains a list of [Endpoint] objects, empty by default.
 */
@Serializable
data class FeedItemList(
  val items: MutableList<Endpoint> = ArrayList()
)
