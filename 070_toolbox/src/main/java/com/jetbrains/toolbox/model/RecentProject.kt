/*
 * Describes one recent project as a serializable record, with most JSON keys renamed to snake_case
 * through SerialName.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * lastModified holds epoch milliseconds, as filled in by RecentProjectFactory.createEntry.
 */
@Serializable
data class RecentProject(
	val name : String,
	@SerialName("full_path") val path : String,
	@SerialName("is_favorite") val favorite : Boolean,
	@SerialName("display_path") val displayPath : String,
	@SerialName("last_modified") val lastModified : Long,
	@SerialName("vcs_info") val vcsInfo : List<VcsRoot>,
	@SerialName("icon_url") val iconUrl : String
)
