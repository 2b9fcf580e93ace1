/*
 * Holds Windsurf product metadata, read during deserialization.
 */
package com.jetbrains.toolbox.vscode.paths

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WindsurfProductInfo(
    @SerialName("windsurfVersion")
    override val version: String,
    override val release: String? = null
) : VsCodeLikeProductInfo
