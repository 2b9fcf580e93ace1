/*
 * Holds a serializable selected flag with channel settings that may be null.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ToolUpdateVersion(
        val selected: Boolean,
        val settings: ChannelSettings?
)
