package com.jetbrains.toolbox.http

import com.jetbrains.toolbox.Dispatcher

internal class IntelliJPluginsProxyStartCoroutine(private val cacheManager: ItemCacheManager) {
    suspend fun run() {
        Dispatcher.instance.dispatch {
            cacheManager.reloadItemsOf(cacheManager.getHost().value)
        }
    }
}
