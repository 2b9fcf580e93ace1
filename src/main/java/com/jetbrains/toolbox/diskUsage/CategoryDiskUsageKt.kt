@file:JvmName("CategoryDiskUsageKt")

package com.jetbrains.toolbox.diskUsage

/**
 * Creates a [CategoryDiskUsage] from a map of [T] to [DirectoryDiskUsage].
 */
fun <T> Map<T, Set<DirectoryDiskUsage>>.toCategoryDiskUsage(): CategoryDiskUsage<T> = CategoryDiskUsage(this)
