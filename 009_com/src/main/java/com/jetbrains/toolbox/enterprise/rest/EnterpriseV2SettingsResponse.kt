/*
 * Serializable wrapper holding the list of ToolV2 entries in a settings response.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseV2SettingsResponse(
    val tools: List<ToolV2>
)
