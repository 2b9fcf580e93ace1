/*
 * Guards a map from string keys to Snapshot values with one lock, so all reads and writes are
 * serialized.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class ThreadSafeCache {
    private var lock = ReentrantLock()
    private var cache: HashMap<String, Snapshot> = hashMapOf()

    fun containsKey(key: String): Boolean {
        lock.withLock {
            return cache.containsKey(key)
        }
    }

    open fun put(key: String, value: Snapshot) {
        lock.withLock {
            cache[key] = value
        }
    }

    open fun getEntries(key: String): List<ProjectRequest> {
        return lock.withLock {
            // Returns a copy of each entry with its own openItems list; a missing key gives an
            // empty list.
            cache[key]?.items
                ?.map { it.copy(openItems = it.openItems.toMutableList()) }
                ?: emptyList()
        }
    }

    fun getUpdatedAt(key: String): Long {
        return lock.withLock {
            // A missing key reports Long.MIN_VALUE, which is below any stored version.
            cache[key]?.version ?: Long.MIN_VALUE
        }
    }
}
