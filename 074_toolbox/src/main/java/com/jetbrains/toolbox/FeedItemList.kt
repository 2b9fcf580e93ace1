/*
 * Wraps a list of build versions in one serializable object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.BuildVersion
import kotlinx.serialization.Serializable

@Serializable
public data class FeedItemList(val items: List<BuildVersion>)
