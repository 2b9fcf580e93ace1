/*
 * Serializable wrapper that holds one AvailableToolBuildDto, named target, for encoding with
 * kotlinx.serialization.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

@Serializable
public data class AutoUpdateDto(
    val target: AvailableToolBuildDto,
)
