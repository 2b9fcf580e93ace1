/*
 * Suspending callback that launches a background job to fetch from the owner's event source and
 * load the result into the cache, then returns without awaiting it.
 */
package com.jetbrains.toolbox.cache

import com.jetbrains.toolbox.BackgroundLauncher

internal class ProxyStartCoroutine(
    private val owner: ItemCache,
) : suspend (kotlin.Unit) -> kotlin.Unit {
    override suspend fun invoke(value: kotlin.Unit): kotlin.Unit {
        BackgroundLauncher.launch {
            val source = ItemCache.getEventSource(owner).fetch()
            ItemCache.loadItems(owner, source)
        }
        return kotlin.Unit
    }
}
