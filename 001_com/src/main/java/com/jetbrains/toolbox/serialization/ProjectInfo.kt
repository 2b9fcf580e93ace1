/*
 * Immutable value holding one project's name, paths, favorite flag, modification time,
 * repositories and icon URL; equality, hashing and copying come from the data class.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq

@Gq
data class ProjectInfo(
        val name: String,
        @Gp("full_path") val path: String,
        @Gp("is_favorite") val favorite: Boolean,
        @Gp("display_path") val displayPath: String,
        @Gp("last_modified") val lastModified: Long,
        @Gp("vcs_info") val vcsInfo: List<VcsRepository>,
        @Gp("icon_url") val iconUrl: String
)
