/*
 * Serializable group pairing a nullable ProductDescriptorSource with its list of SessionItem
 * entries.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionGroup(
    val info: ProductDescriptorSource?,
    val entries: List<SessionItem>
)
