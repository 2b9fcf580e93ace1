/*
 * Serializable reply carrying a URL, a map of headers and a folder name.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import kotlinx.serialization.Serializable

@Serializable
internal data class SignResponse(
    val url: String,
    val headers: Map<String, String>,
    val folderName: String
)
