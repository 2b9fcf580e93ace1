/*
 * Deserializable version 2 settings payload: tools must be present, while absent
 * autoinstalledTools or services keys decode to empty lists.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseV2SettingsResponse(
    val tools: List<ToolV2>,
    // this field is optional
    @SerialName("autoinstalledTools")
    val autoInstalledTools: List<AutoInstalledToolV2> = emptyList(),
    val services: List<ServiceV2> = emptyList(),
)
