/*
 * Serializable license agreement stored under the names full_html and is_required; toFeedType
 * copies both fields into the feed-side LicenseAgreement.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LicenseAgreement(
    @SerialName("full_html")
    val fullHtml: String,
    @SerialName("is_required")
    val required: Boolean,
) {
    object Factory

    fun toFeedType() = com.jetbrains.toolbox.feed.LicenseAgreement(
        fullHtml = fullHtml,
        required = required,
    )
}
