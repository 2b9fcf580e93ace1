/*
 * Adapts the shared OAuth refresher to plugin accounts by overriding two hooks: one maps a wrapped
 * account to the refresh request the plugin defines, and one builds the token to keep. The
 * kotlin.time clock is converted to the deprecated clock type the base class takes.
 */
package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.accounts.PluginAccountWrapper
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.accounts.oauth.OAuthTokenRefresherImpl
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.network.BasicDownloadManager
import kotlin.time.Clock
import kotlinx.datetime.toDeprecatedClock

/**
 * Refreshes a plugin account's token at the endpoint the plugin names for that account.
 */
internal class PluginTokenRefresher<A : Account>(
    displayName: String,
    downloadManager: BasicDownloadManager,
    clock: Clock,
    private val createRefreshConfig: (A) -> com.jetbrains.toolbox.api.core.auth.RefreshConfiguration,
) : OAuthTokenRefresherImpl<PluginAccountWrapper<A>, PluginSecureToken>(displayName, downloadManager, clock.toDeprecatedClock()) {
    override fun createRefreshConfiguration(account: PluginAccountWrapper<A>): RefreshConfiguration {
        // The plugin's lambda is handed only the plugin's own account from inside the wrapper.
        val config = createRefreshConfig(account.javaPluginAccount)
        // The plugin API's RefreshConfiguration is copied field by field into the accounts
        // library's type of the same name, and the content type enum is mapped case by case.
        return RefreshConfiguration(
            refreshUrl = config.refreshUrl,
            parameters = config.parameters,
            authorization = config.authorization,
            contentType = when (config.contentType) {
                ContentType.FORM_URL_ENCODED -> RefreshConfiguration.ContentType.FORM_URL_ENCODED
                ContentType.JSON -> RefreshConfiguration.ContentType.JSON
            },
        )
    }

    /**
     * The stored token is derived from the previous secure token through updateFrom rather than
     * built from the response alone.
     */
    override fun updateToken(previousToken: PluginSecureToken, token: OAuth2Token, requestId: String?): PluginSecureToken =
        previousToken.updateFrom(token)
}
