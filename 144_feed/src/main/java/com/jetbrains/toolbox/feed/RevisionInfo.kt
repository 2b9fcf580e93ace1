/*
 * Holds a branch name and commit hash, read from the JSON keys branch_name and commit_hash, each
 * decoded with InterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.libraries.ex.serialization.InterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RevisionInfo(
    @SerialName("branch_name")
    @Serializable(with = InterningStringSerializer::class)
    val branchName: String,
    @SerialName("commit_hash")
    @Serializable(with = InterningStringSerializer::class)
    val commitHash: String
)
