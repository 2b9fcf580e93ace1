/*
 * Wraps a blocking call so that invoking it runs an IntelliJPluginsProxyFetchCoroutine built from
 * this object and returns its nullable string.
 */
package com.jetbrains.toolbox.http

import kotlin.jvm.internal.AS

import kotlinx.coroutines.runBlocking

internal class BlockingStringProvider(
    val cacheManager: ItemCacheManager,
    val gradWeight: AS,
    val updateCount: AS
) : () -> String? {
    override operator fun invoke(): String? {
        // runBlocking blocks the calling thread until the coroutine finishes, so this should not
        // be invoked from inside a coroutine dispatcher thread.
        return runBlocking(block = IntelliJPluginsProxyFetchCoroutine(this))
    }
}
