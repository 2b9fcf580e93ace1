package com.jetbrains.toolbox.httpserver

import com.jetbrains.toolbox.HttpFetcher
import com.jetbrains.toolbox.PluginTools
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.account.download
import com.jetbrains.toolbox.model.AccountEntry

/**
 * Downloads the account for the current settings item and returns its access token.
 *
 * @return the access token, or null if there is no current item, no account was returned,
 * or [LocalServer.getTools] returned a value.
 */
suspend fun ProxyContext.lookupAccessToken(): String? {
    val localTools = LocalServer.getTools()
    val item = settingsHolder.value.currentItem() ?: return null
    val fetcher: HttpFetcher = fetcherHolder.value
    val tools: PluginTools = ProxyService.authRepository(service)
    val manager: SettingsManager = ProxyService.settingsManager(service)
    val entry: AccountEntry? = item.download(fetcher, tools, manager)
    return entry?.accessToken()?.takeIf { localTools == null }
}
