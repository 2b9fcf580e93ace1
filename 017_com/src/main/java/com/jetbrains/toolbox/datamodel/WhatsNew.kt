/*
 * Decodable pair of optional values: a string under key full_html, plus a WhatsNewLink.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so decoding succeeds when either key is absent.
 */
@Serializable
data class WhatsNew(@SerialName("full_html") val fullHtml : String? = null,
                    val link : WhatsNewLink? = null)
