package com.jetbrains.toolbox.http

import com.jetbrains.toolbox.ProxyFetcher
import com.jetbrains.toolbox.token.AuthTokenProvider
import com.jetbrains.toolbox.model.ItemDescriptor2

internal class IntelliJPluginsProxyFetchCoroutine(private val provider: BlockingStringProvider) {
    suspend fun run(): String? {
        val token = (provider.first.value as ItemDescriptor2).getParsedToken() ?: return null
        return AuthTokenProvider.getToken(
            parsedToken = token,
            tokenFetcher = provider.second.value as ProxyFetcher,
            apiService = provider.owner.getStorage(),
            osService = provider.owner.getSettingsManager(),
            isRefresh = false
        )?.getAccessToken()
    }
}
