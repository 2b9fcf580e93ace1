/*
 * Suspends to read the OAuth URL from the provider's jbaConfig.
 */
package com.jetbrains.toolbox.accounts

internal class OAuthUrlFetcher(private val impl: JetBrainsAccountProviderImpl) {
    suspend fun fetch(): String = impl.jbaConfig.getOAuthUrl()

}
