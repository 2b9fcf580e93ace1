package com.jetbrains.toolbox.project

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// SpaceFavoriteProjectSource represents a project source that is based on favorite projects retrieved from JetBrains Space.
@Serializable
@SerialName("space-favorite")
data class SpaceFavoriteProjectSource(
    val accountId: String,
    val instanceUrl: String
) : HostedProjectSource
