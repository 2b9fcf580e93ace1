/*
 * Serializable pairing of a tool id with its set of extension identifiers.
 */
package com.jetbrains.toolbox.vscode.enterprise.configuration

import kotlinx.serialization.Serializable

@Serializable
data class ExtensionsForTool(
    val toolId: String,
    val extensions: Set<String>
)
