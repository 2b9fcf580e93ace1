/*
 * Adapts a plugin's PluginAuthInterface to the shared OAuth account provider, so plugin accounts
 * use the base class's login, token storage and refresh flow. Login starts in initiateLogin or
 * login, which ask the plugin for its auth configuration and convert it to the internal form
 * before delegating to the base class. When handle receives an OAuth2 token, it asks the plugin to
 * build its account, wraps that account with refresh timing, stores it with the token and then
 * ends the login. On refresh, updateAccountFromAuth passes the new authorization value back to the
 * plugin.
 */
package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.PluginAccountWrapper
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import com.jetbrains.toolbox.network.BasicDownloadManager
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.time.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toDeprecatedInstant
import kotlin.time.Duration

/**
 * All accounts of this provider are handled on the fixed "gateway" host.
 */
internal class PluginAccountProviderImpl<A : Account, LoginConfiguration>(
    redirectUrlPath: String,
    humanReadableName: String,
    authenticationPath: String,
    downloadManager: BasicDownloadManager,
    clock: Clock,
    clientProvider: ClientProvider,
    coroutineScope: CoroutineScope,
    private val fakeRedirectionUrl: String,
    keychainAuthManager: AuthManager<PluginAccountWrapper<A>, in PluginSecureToken>,
    private val pluginAuthInterface: PluginAuthInterface<A, LoginConfiguration>
) : AccountProviderImpl<PluginAccountWrapper<A>, PluginSecureToken>(
    id = redirectUrlPath,
    displayName = humanReadableName,
    urlHost = "gateway",
    urlPrefix = authenticationPath,
    downloadManager = downloadManager,
    clock = clock,
    clientProvider = clientProvider,
    authManager = keychainAuthManager,
    coroutineScope = coroutineScope,
) {

    /**
     * A null lastRefreshedAt keeps the previous time, but refreshExpiresIn is replaced as given,
     * so a null clears it.
     */
    override fun updateAccountTimestamp(account: PluginAccountWrapper<A>, lastRefreshedAt: Instant?, refreshExpiresIn: Duration?): PluginAccountWrapper<A> {
        return account.copy(
            lastRefreshedAt = lastRefreshedAt ?: account.lastRefreshedAt,
            refreshExpiresIn = refreshExpiresIn
        )
    }

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val secureToken = PluginSecureToken(token)
        // Plugin code runs on Dispatchers.IO rather than on the caller's dispatcher.
        val pluginAccount = withContext(Dispatchers.IO) {
            // The plugin receives only the authorization header string built from the token, not
            // the OAuth2Token itself.
            val pluginTokenInner = PluginTokenWrapper(secureToken.authorizationHeader)
            val pluginAuthInnerConfig = authConfig.toExternal()
            pluginAuthInterface.createAccount(pluginTokenInner, pluginAuthInnerConfig)
        }
        // The account's refresh time is the current clock time, converted to the Instant type that
        // the wrapper stores.
        val account = pluginAccount.wrapAccount(clock.now().toDeprecatedInstant(), token.refreshExpiresIn)
        add(account, secureToken, authConfig)
        // This runs only after add has returned, so the login is closed once the account and token
        // are stored.
        cancelLogin()
    }

    override fun tryCast(account: com.jetbrains.toolbox.accounts.Account): PluginAccountWrapper<A>? {
        // Generic types are erased at runtime, so this checks only for PluginAccountWrapper and
        // not its type argument A.
        return account as? PluginAccountWrapper<A>
    }

    override suspend fun updateAccountFromAuth(account: PluginAccountWrapper<A>, auth: String): PluginAccountWrapper<A> {
        val pluginAccount = account.javaPluginAccount
        val updatedPluginAccount = withContext(Dispatchers.IO) {
            pluginAuthInterface.updateAccount(PluginTokenWrapper(auth), pluginAccount)
        }
        // Only the wrapped plugin account is replaced; the id, name and refresh timing are kept.
        return account.copy(javaPluginAccount = updatedPluginAccount)
    }

    override fun getAccountToInterceptUri(uri: URI): PluginAccountWrapper<A>? {
        // Returning null means this provider never claims a URI for interception.
        return null
    }

    fun initiateLogin(loginConfiguration: LoginConfiguration): String {
        val authConfig = pluginAuthInterface.createAuthConfig(loginConfiguration)
        // The plugin's configuration is rebuilt and converted on every call; the base class's
        // result is returned unchanged.
        return super.initiateLogin(authConfig.toInternal())
    }

    suspend fun login(config: LoginConfiguration, code: String): Boolean {
        val authConfig = pluginAuthInterface.createAuthConfig(config)
        // The configuration is built again from config before the base class exchanges the code.
        return super.login(authConfig.toInternal(), code)
    }

    private fun A.wrapAccount(lastRefreshedAt: Instant, refreshExpiresIn: Duration?): PluginAccountWrapper<A> {
        // The plugin account's id serves as both the id and the fullName.
        return PluginAccountWrapper(id = id, fullName = id, lastRefreshedAt = lastRefreshedAt, refreshExpiresIn= refreshExpiresIn, javaPluginAccount = this)
    }

    /**
     * A null codeChallengeMethod becomes an empty string here. The redirect URL is not passed to
     * the plugin, because toInternal supplies it on the way back.
     */
    private fun com.jetbrains.toolbox.accounts.AuthConfiguration.toExternal() = com.jetbrains.toolbox.api.core.auth.AuthConfiguration(
        authParams, tokenParams, baseUrl, authUrl, tokenUrl, codeChallengeParamName, codeChallengeMethod.orEmpty(), verifierParamName, authHeader
    )

    // Converts the plugin-facing auth configuration, always using this provider's redirect URL.
    private fun com.jetbrains.toolbox.api.core.auth.AuthConfiguration.toInternal(): com.jetbrains.toolbox.accounts.AuthConfiguration {
        // The plugin's authorization field becomes authHeader, and the other fields keep their
        // names.
        return com.jetbrains.toolbox.accounts.AuthConfiguration(
            authParams = this.authParams,
            tokenParams = this.tokenParams,
            authUrl = this.authUrl,
            redirectUrl = this@PluginAccountProviderImpl.fakeRedirectionUrl,
            tokenUrl = this.tokenUrl,
            baseUrl = this.baseUrl,
            authHeader = this.authorization,
            codeChallengeParamName = this.codeChallengeParamName,
            codeChallengeMethod = this.codeChallengeMethod,
            verifierParamName = this.verifierParamName
        )
    }
}
