/*
 * Maps string keys to entries behind one ReentrantLock, so each single call is atomic, though a
 * containsKey followed by a get is not.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class RecordCache {
    private var lock = ReentrantLock()
    private var entries = HashMap<String, Entry>()

    fun containsKey(key: String): Boolean = lock.withLock {
        key in entries
    }

    open fun put(key: String, entry: Entry) {
        lock.withLock {
            entries[key] = entry
        }
    }

    open fun get(key: String): List<ProjectRecord> = lock.withLock {
        // Each record comes back as a copy with a fresh items list, while its infos list is still
        // shared with the stored record; a missing key gives an empty list.
        entries[key]?.items?.map { it.copyWith(items = it.items.toMutableList()) } ?: emptyList()
    }

    fun getTimestamp(key: String): Long = lock.withLock {
        // Keys that were never stored report the lowest possible timestamp.
        entries[key]?.timestamp ?: Long.MIN_VALUE
    }
}
