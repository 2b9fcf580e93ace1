package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

/**
 * Ties an action type and a plugin descriptor to a name.
 */
@Serializable
data class Endpoint(
    val environment: ActionType,
    val pluginSource: PluginDescriptor,
    val name: String
)
