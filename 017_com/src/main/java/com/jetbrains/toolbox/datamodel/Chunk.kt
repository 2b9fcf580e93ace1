/*
 * Declares the serializable holder for one batch of events, kept in order.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class Chunk(
    val events: List<Event>
)
