package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoded from the feed's JSON with snake_case keys; the tool model converts it to its own
 * license agreement.
 */
@Serializable
data class LicenseAgreement(
    @SerialName("full_html")
    val fullHtml: String,
    @SerialName("is_required")
    val required: Boolean
)
