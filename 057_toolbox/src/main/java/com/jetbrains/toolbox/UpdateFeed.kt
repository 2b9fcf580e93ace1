package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to update the feed.
 */
@Serializable
@SerialName("updateFeed")
object UpdateFeed : Marker()
