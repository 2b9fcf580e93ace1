/*
 * Suspending function that turns the owner's current token pair into a header string via
 * TokenFetcher.checkToken, returning null when there is no pair or the check yields no
 * credentials.
 */
package com.jetbrains.toolbox.cache

import c.a.Cl
import com.jetbrains.toolbox.auth.TokenFetcher

internal class ProxyResolveCoroutine(
    private val owner: ProxyServiceOwner,
) : suspend (Cl) -> String? {
    override suspend fun invoke(scope: Cl): String? {
        val pair = owner.state.value.getTokenPair() ?: return null
        val fetcher = owner.fetcher.value
        val dataProvider = ItemCache.getDataProvider(owner.itemCache)
        val settings = ItemCache.getSettings(owner.itemCache)
        val creds = TokenFetcher.checkToken(pair, fetcher, dataProvider, settings) ?: return null
        return creds.buildHeader()
    }
}
