/*
 * Serializable record pairing a directory path with a build number and the instant it was created.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Okio's Path has no built-in serializer, so the directory field uses OkioPathSerializer.
 */
@Serializable
data class ChannelBackupEntry(
    @Serializable(with = OkioPathSerializer::class)
    val directory: Path,
    val buildNumber: BuildNumber,
    val createdAt: Instant,
)
