/*
 * Serializable link record with a type, name and address, plus optional translated names and
 * addresses in string-keyed maps.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent translation maps decode as empty; type, name and link have no defaults, so each is
 * required.
 */
@Serializable
data class ProductOverviewAdditionalLink(
    val type: String,
    val name: String,
    @SerialName("name_i18n") val nameTranslated: Map<String, String> = emptyMap(),
    val link: String,
    @SerialName("link_i18n") val linkTranslated: Map<String, String> = emptyMap(),
)
