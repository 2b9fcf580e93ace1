/*
 * Pairs a parsed course record with the storage file it came from and a channel id.
 */
package com.jetbrains.toolbox.feature.academy.impl.project

import com.jetbrains.toolbox.tools.model.ChannelId
import okio.Path

internal data class DetectedCourseProjectInfo(
    val courseRecord: CourseStorageRecord,
    val courseStorageFile: Path,
    val channelId: ChannelId
)
