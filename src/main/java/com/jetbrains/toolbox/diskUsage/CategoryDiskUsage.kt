package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.common.io.sum
import kotlinx.serialization.Serializable

/**
 * A map of disk usage categories to directory disk usages.
 */
@Serializable
@JvmInline
value class CategoryDiskUsage<Tag>(
    private val map: Map<Tag, Set<DirectoryDiskUsage>>,
) : Map<Tag, Set<DirectoryDiskUsage>> by map {

    /**
     * The total file size of all directories in the map.
     */
    val totalFileSize: FileSize
        get() = values.flatten().map { it.size }.sum()

    /**
     * The set of known directory disk usages.
     */
    fun knownDirectoryDiskUsages(): Set<DirectoryDiskUsage> = values.flatten().toSet()

    /**
     * The set of known directory paths.
     */
    fun knownDirectoryPaths() = values.flatten().map { it.path }.toSet()

    companion object {
        // Holds no tags, so both known sets are empty. A directory listed under several tags
        // appears once in those sets but adds its size once per tag to totalFileSize.
        fun <T> empty(): CategoryDiskUsage<T> = CategoryDiskUsage(emptyMap())
    }
}
