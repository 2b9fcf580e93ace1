/*
 * Maps registry ids to ProjectsSnapshot values, with every read and write taken under one
 * ReentrantLock.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class LockedCache {
    private val lock = ReentrantLock()
    private var entries = HashMap<String, ProjectsSnapshot>()

    operator fun contains(registryId: String): Boolean {
        lock.withLock {
            return entries.containsKey(registryId)
        }
    }

    open fun put(registryId: String, projectsSnapshot: ProjectsSnapshot) {
        lock.withLock {
            entries[registryId] = projectsSnapshot
        }
    }

    open fun getItems(registryId: String): List<ProjectState> {
        lock.withLock {
            // Each ProjectState is copied with its own items list, so callers can change the
            // result without touching the cached snapshot. An unknown id gives an empty list.
            return entries[registryId]?.projects?.map { it.copy(items = it.items.toMutableList()) }
                    ?: listOf()
        }
    }

    fun getTimestamp(registryId: String): Long {
        lock.withLock {
            // Long.MIN_VALUE marks an absent id and compares lower than any real timestamp.
            return entries[registryId]?.lastModified ?: Long.MIN_VALUE
        }
    }
}
