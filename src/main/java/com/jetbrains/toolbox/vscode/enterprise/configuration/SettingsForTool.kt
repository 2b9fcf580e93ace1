/*
 * Serializable grouping of setting entries under a tool identifier string.
 */
package com.jetbrains.toolbox.vscode.enterprise.configuration

import kotlinx.serialization.Serializable

@Serializable
data class SettingsForTool(  val toolId: String,  val entries: List<SettingEntry>)
