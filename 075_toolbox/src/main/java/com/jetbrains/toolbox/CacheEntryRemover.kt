package com.jetbrains.toolbox

import kotlin.concurrent.withLock

/**
 * Removes the entry for the key from the registry while holding its lock.
 */
internal class CacheEntryRemover(
    private val registry: ItemRegistry,
    private val key: String,
    private val callback: DownloadTask,
) : Function1<kotlin.Unit, kotlin.Unit> {
    override fun invoke(unit: kotlin.Unit) {
        registry.lock.withLock {
            registry.entries.remove(key)
            registry.queue.remove(key)
        }
    }
}
