package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class ProjectCache {

    private val lock = ReentrantLock()

    private val entries = HashMap<String, ProjectSnapshot>()

    /**
     * Determines whether an entry exists in the given location.
     *
     * @param location The location to search for the entry.
     * @return `true` if an entry exists in the specified location, `false` otherwise.
     */
    fun containsEntry(location: String): Boolean {
        lock.withLock {
            return entries.containsKey(location)
        }
    }

    /**
     * Puts an entry into the table with the given location and entry value.
     *
     * @param location The location to put the entry into.
     * @param snapshot The new entry to put into the table.
     */
    open fun putEntry(location: String, snapshot: ProjectSnapshot) {
        lock.withLock {
            entries[location] = snapshot
        }
    }

    open fun getProjects(location: String): List<Descriptor> {
        lock.withLock {
            return entries[location]?.projects?.map { it.copyWith(items = it.items.toMutableList()) } ?: emptyList()
        }
    }

    fun getLastModified(location: String): Long {
        lock.withLock {
            return entries[location]?.lastModified ?: Long.MIN_VALUE
        }
    }
}
