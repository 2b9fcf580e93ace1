/*
 * Holds the version and optional release parsed from VS Code product info.
 */
package com.jetbrains.toolbox.vscode.paths

import kotlinx.serialization.Serializable

@Serializable
data class VsCodeProductInfo(
    override val version: String,
    override val release: String? = null,
) : VsCodeLikeProductInfo
