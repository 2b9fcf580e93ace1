/*
 * Deserializable version 1 settings payload, holding only a list of ToolV1 entries.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseV1SettingsResponse(val tools: List<ToolV1>)
