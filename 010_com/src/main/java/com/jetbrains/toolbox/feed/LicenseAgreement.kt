package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The constructor is private, so outside code gets instances by decoding JSON with snake_case
 * keys.
 */
@Serializable
data class LicenseAgreement private constructor(
    @SerialName("full_html")
    val fullHtml: String,
    @SerialName("is_required")
    private val required: Boolean
)
