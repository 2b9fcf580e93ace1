/*
 * Stores CachedProjects by key behind one lock, so concurrent reads and writes see a consistent
 * map.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class ProjectCache {
    private val lock = ReentrantLock()
    private val entries = hashMapOf<String, CachedProjects>()

    operator fun contains(key: String): Boolean = lock.withLock {
        entries.containsKey(key)
    }

    open fun put2(key: String, value: CachedProjects) {
        lock.withLock {
            entries[key] = value
        }
    }

    /**
     * Copies each entry with its own items list, so callers can add items without touching the
     * cache; an unknown key gives an empty list.
     */
    open fun getProjects(key: String): List<ProjectInfo> = lock.withLock {
        entries[key]?.run {
            projects.map {
                it.copy(items = it.items.toMutableList())
            }
        } ?: listOf()
    }

    fun getLastModified(key: String): Long = lock.withLock {
        // An absent key yields MIN_VALUE, so any stored timestamp compares as newer.
        entries[key]?.lastModified ?: Long.MIN_VALUE
    }
}
