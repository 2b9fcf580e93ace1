/*
 * Evicts one key from the registry's entries and key queue under the registry lock, so other code
 * holding that lock never sees the key in only one of them.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.withLock

internal class EvictCacheEntry(
    private val registry: TaskRegistry,
    private val key: String,
    private val target: DownloadController,
) : (Unit) -> Unit {

    override fun invoke(p1: Unit) {
        evictEntry(p1)
    }

    fun evictEntry(unit: Unit) {
        registry.lock.withLock {
            registry.entries.remove(key)
            registry.keyQueue.remove(key)
        }
    }
}
