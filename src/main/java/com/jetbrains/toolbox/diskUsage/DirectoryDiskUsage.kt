package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path
import kotlin.time.Instant

/**
 * okio Path has no built-in serializer, so OkioPathSerializer handles
 * it.
 */
@Serializable
data class DirectoryDiskUsage(
    @Serializable(with = OkioPathSerializer::class)
    val path: Path,
    val size: FileSize,
    val lastModifiedAt: Instant,
)
