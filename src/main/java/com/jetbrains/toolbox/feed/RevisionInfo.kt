/*
 * Holds the source revision a feed entry was built from, read from the snake_case keys branch_name
 * and commit_hash.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.libraries.ex.serialization.InterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either key is missing.
 */
@Serializable
data class RevisionInfo(
    @Serializable(with = InterningStringSerializer::class)
    @SerialName("branch_name")
    val branchName: String,
    @Serializable(with = InterningStringSerializer::class)
    @SerialName("commit_hash")
    val commitHash: String,
)
