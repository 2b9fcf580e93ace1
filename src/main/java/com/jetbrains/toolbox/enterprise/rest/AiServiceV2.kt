/*
 * Serializable AI service entry that is tagged "ai" when encoded polymorphically as a ServiceV2.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ai")
data class AiServiceV2(val url: String, val aiEnabled: String) : ServiceV2()
