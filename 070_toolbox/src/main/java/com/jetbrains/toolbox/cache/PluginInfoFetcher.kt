/*
 * Fetches an auth token for the product: if the product configuration has an auth section, that
 * section, the downloader and two values from the cache manager go to the token provider, and the
 * token is returned.
 */
package com.jetbrains.toolbox.cache

import com.jetbrains.toolbox.HttpDownloader
import com.jetbrains.toolbox.auth.TokenProvider
import com.jetbrains.toolbox.model.ProductConfig

internal class PluginInfoFetcher(private val createEntry: CreateEntryFunction) {
    suspend fun fetch(): String? {
        // Returns null without fetching when there is no auth section; both casts throw if a value
        // has another type.
        return (createEntry.productConfig.value as ProductConfig).auth?.let { authConfig ->
            val downloaderWrapper = createEntry.downloader.value as HttpDownloader
            val authTokenRepository = ItemCacheManager.getInfo(createEntry.cacheManager)
            val settingsManager = ItemCacheManager.getSettings(createEntry.cacheManager)
            TokenProvider.fetchToken(authConfig, downloaderWrapper, authTokenRepository, settingsManager, false)
        }?.token
    }
}
