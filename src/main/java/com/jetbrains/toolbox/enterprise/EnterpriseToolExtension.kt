/*
 * Defines the extension attached to managed enterprise tools, serialized under the type name
 * "enterprise" with an optional notification and a tool id written as "appType" via
 * ToolIdSerializer. It also adds an accessor that finds this extension on an installed tool.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Attached by managed enterprise tools.
 */
@Serializable
@SerialName("enterprise")
data class EnterpriseToolExtension(
    val notification: ToolNotification?,
    @SerialName("appType")
    @Serializable(with = ToolIdSerializer::class)
    val toolId: ToolId? = null,
) : ToolExtension

/**
 * Scans extensions lazily and returns the first enterprise one, or null when there is none.
 */
val InstalledTool.enterpriseExtension: EnterpriseToolExtension?
    get() = extensions.asSequence().filterIsInstance<EnterpriseToolExtension>().firstOrNull()
