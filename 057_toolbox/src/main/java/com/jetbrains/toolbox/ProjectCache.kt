/*
 * Keeps ItemSnapshot entries by string key in a HashMap, with every read and write taken under one
 * ReentrantLock and released in finally. put replaces any earlier entry for the key.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ItemData
import java.util.concurrent.locks.ReentrantLock

open class ProjectCache {

    private val lock = ReentrantLock()
    private val entries = HashMap<String, ItemSnapshot>()

    fun hasEntry(key: String): Boolean {
        lock.lock()
        try {
            return entries.containsKey(key)
        } finally {
            lock.unlock()
        }
    }

    open fun put(key: String, value: ItemSnapshot) {
        lock.lock()
        try {
            entries.put(key, value)
        } finally {
            lock.unlock()
        }
    }

    /**
     * Returns copies that each get a new openItems list, so callers can change open items without
     * touching the cached snapshot; infos stays shared with it.
     */
    open fun getProjects(key: String): List<Project> {
        lock.lock()

        try {
            val entry = entries[key]
            if (entry != null) {
                val items = entry.items
                val list = ArrayList<Project>()

                for (project in items) {
                    list.add(
                        project.copy(openItems = ArrayList<ItemData>(project.openItems))
                    )
                }

                return list
            } else {
                return emptyList()
            }
        } finally {
            lock.unlock()
        }
    }

    fun getTimestamp(key: String): Long {
        lock.lock()

        try {
            val entry = entries[key]
            // A missing key yields Long.MIN_VALUE, which is below any stored timestamp.
            return if (entry != null) entry.lastModified else Long.MIN_VALUE
        } finally {
            lock.unlock()
        }
    }
}
