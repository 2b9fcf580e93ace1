/*
 * Pairs a build number with its version string as a serializable update record.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import kotlinx.serialization.Serializable

/**
 * build is encoded through BuildNumberSerializer, and version is required and cannot be null.
 */
@Serializable
data class Update(
    @Serializable(with = BuildNumberSerializer::class)
    private val build: BuildNumber,
    private val version: String
)
