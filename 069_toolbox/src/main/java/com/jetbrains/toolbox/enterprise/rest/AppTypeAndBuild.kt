/*
 * Pairs an application type with a build number for serialization.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * fullVersion defaults to null, so decoded input may omit it.
 */
@Serializable
data class AppTypeAndBuild(
    val appType: ApplicationType,
    val build: BuildNumber,
    val fullVersion: String? = null,
)
