/*
 * Maps string keys to cached results, and every access holds one reentrant lock.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class ResultCache {

    /**
     * Guards [entries].
     */
    private val lock = ReentrantLock()

    private val entries: HashMap<String, CachedResult> = HashMap()

    fun containsKey(key: String): Boolean = lock.withLock { entries.containsKey(key) }

    open fun put(key: String, value: CachedResult) = lock.withLock { entries[key] = value }

    open fun getItems(key: String): List<AppEntry> = lock.withLock {
        // Returns a copy of each entry with infos set to a new list built from its openItems; a
        // missing key gives an empty list.
        entries[key]?.items?.map { it.copy(infos = it.openItems.toMutableList()) }.orEmpty()
    }

    /**
     * A missing key reports Long.MIN_VALUE, which is no later than any stored timestamp.
     */
    fun getTimestamp(key: String): Long = lock.withLock { entries[key]?.timestamp ?: Long.MIN_VALUE }
}
