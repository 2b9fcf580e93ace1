package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * @property poUrls URLs of gettext po files
 */
@Serializable
data class FeedV1I18n(@SerialName("gettext_po_urls") val poUrls: Map<String, String>)
