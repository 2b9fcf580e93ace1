package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Data model describing the overview for a product.
 */
@Serializable
data class ProductOverview(
    /**
     * The description of the product in HTML format.
     */
    @SerialName("html_description") val htmlDescription: String = "",
    /**
     * The translated descriptions of the product in various languages.
     */
    @SerialName("html_description_i18n") val htmlDescriptionTranslated: Map<String, String> = mapOf(),
    /**
     * A list of additional resources that provide more information about the product.
     */
    @SerialName("additional_links") val additionalLinks: List<ProductOverviewAdditionalLink> = listOf(),
)
