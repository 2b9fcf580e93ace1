/*
 * Stores Snapshot entries by string key, with every method guarded by a single ReentrantLock.
 * getItems returns copies of each cached item that carry their own openItems list, so callers can
 * change those lists without altering the stored snapshot.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class ItemCache {
    private var lock: ReentrantLock = ReentrantLock()
    private var entries: HashMap<String, Snapshot> = HashMap()

    fun containsKey(key: String): Boolean = lock.withLock { entries.containsKey(key) }

    open fun put2(key: String, value: Snapshot) {
        lock.withLock { entries[key] = value }
    }

    open fun getItems(key: String): List<ToolboxItem> = lock.withLock {
        entries[key]?.items?.map { item ->
            item.copy(openItems = ArrayList(item.openItems))
        } ?: emptyList()
    }

    /**
     * A missing key yields Long.MIN_VALUE, which compares as older than any stored timestamp.
     */
    fun getTimestamp(key: String): Long = lock.withLock { entries[key]?.timestamp ?: Long.MIN_VALUE }
}
