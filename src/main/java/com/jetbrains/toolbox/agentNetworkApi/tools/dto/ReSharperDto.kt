package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * Marks a ReSharper tool; it carries nothing more.
 */
@Serializable
data object ReSharperDto
