/*
 * Caches local project lists by string key, and each entry carries a last-modified time; a
 * ConcurrentHashMap backs it so that threads can share reads and replacements.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.project.LocalProject
import kotlinx.datetime.Instant
import java.util.concurrent.ConcurrentHashMap

open class ProjectCache {
    private var cache = ConcurrentHashMap<String, ProjectCacheItem>()

    fun cached(key: String): Boolean {
        return cache.containsKey(key)
    }

    open fun update(key: String, value: ProjectCacheItem) {
        cache[key] = value
    }

    open fun getProjects(key: String): List<LocalProject> {
        return cache[key]?.projects ?: emptyList()
    }

    fun lastModified(key: String): Long {
        // A missing key reports DISTANT_PAST in epoch millis, so any real timestamp compares as
        // newer.
        return cache[key]?.lastModified ?: Instant.DISTANT_PAST.toEpochMilliseconds()
    }
}
