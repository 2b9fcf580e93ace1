/*
 * Serializable payload of a filename, method and content type, whose fields are private to the
 * class.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import kotlinx.serialization.Serializable

@Serializable
internal data class SignRequest(
    private val filename: String,
    private val method: String,
    private val contentType: String
)
