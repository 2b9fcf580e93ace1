/*
 * Serializable filter settings mapped to snake_case keys; every property has a default, so absent
 * keys decode to those defaults.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateFilter(
  @SerialName("application_type")
  val applicationType: String? = null,
  @SerialName("quality_filter")
  val qualityFilter: ProductInfo = ProductInfo.EMPTY,
  @SerialName("version_filter")
  var versionFilter: ChannelOrder? = null,
  @SerialName("skipped_filter")
  val skippedFilters: List<String> = mutableListOf(),
)
