/*
 * Holds one recent project as a serializable record, with snake_case JSON keys mapped onto
 * camelCase properties.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * lastModified holds epoch milliseconds; ProjectDescriptor must also be serializable.
 */
@Serializable
internal data class RecentProject(
  val id: String,
  @SerialName("full_path") val fullPath: String,
  @SerialName("is_favorite") val favorite: Boolean,
  @SerialName("display_path") val displayPath: String,
  @SerialName("last_modified") val lastModified: Long,
  @SerialName("vcs_info") val vcsInfo: List<ProjectDescriptor>,
  @SerialName("icon_url") val iconUrl: String,
)
