/*
 * Sums disk usage into one FileSize, counting a missing download cache as zero before adding both
 * category totals.
 */
@file:JvmName("DiskUsageKt")

package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.common.io.orZero

fun DiskUsage.totalSize(): FileSize =
  (downloadCache?.size).orZero()
    .plus(leftoverIDEDirectories.totalFileSize)
    .plus(backups.totalFileSize)
