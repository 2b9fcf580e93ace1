/*
 * Response shape from older servers, decoded only after the v2 format fails.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
internal data class EnterpriseV1SettingsResponse(val tools: List<ToolV1>)
