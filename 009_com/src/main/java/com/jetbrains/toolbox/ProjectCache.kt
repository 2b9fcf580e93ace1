/*
 * Holds projects per key in a concurrent map; update replaces an entry whole, and reads return
 * project copies with processes cleared, or the entry's timestamp.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.project.LocalProject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.datetime.Instant

open class ProjectCache {
    private var cache: ConcurrentHashMap<String, ProjectCacheItem> = ConcurrentHashMap()

    fun cached(key: String): Boolean = cache.containsKey(key)

    open fun update(key: String, value: ProjectCacheItem) {
        cache[key] = value
    }

    open fun getProjects(key: String): List<LocalProject> {
        return cache[key]?.projects?.map {
            // hand out copies with the set cleared
            it.copy(processes = emptySet())
        } ?: emptyList()
    }

    /**
     * With no entry, yields the distant past in epoch millis, so any real timestamp compares as
     * newer.
     */
    fun lastModified(key: String): Long = cache[key]?.lastModified ?: Instant.DISTANT_PAST.toEpochMilliseconds()
}
