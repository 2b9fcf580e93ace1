/*
 * A serializable value that holds a single path string for channel item ordering.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
public data class ChannelItemOrdering(public val path: String)
