/*
 * A serializable record of one channel backup: the directory holding it, the build number it
 * captured, and when it was made.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Path is written through OkioPathSerializer, and the other fields use their own serializers.
 */
@Serializable
data class ChannelBackupEntry(
    @Serializable(OkioPathSerializer::class)
    val directory: Path,
    val buildNumber: BuildNumber,
    val createdAt: Instant,
)
