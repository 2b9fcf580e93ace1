/*
 * Serializes an HTML description and a required flag under the JSON keys full_html and
 * is_required.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Description(
  @SerialName("full_html")
  val fullHtml: String,

  @SerialName("is_required")
  val required: Boolean,
)
