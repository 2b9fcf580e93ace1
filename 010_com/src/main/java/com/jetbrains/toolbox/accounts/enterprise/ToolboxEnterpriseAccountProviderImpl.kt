/*
 * Manages enterprise accounts for a TBE server on top of a shared OAuth account provider, keyed by
 * the server URL in the machine config. Logins arrive through handle, which fetches the user's
 * details and stores the account with its token. Whenever the config changes, an init-time
 * collector checks for an overridden authorization and logs in with it directly. getToken also
 * prefers that override over any stored token. The active account is whichever stored account
 * matches the current config's server URL.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.asString
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.manager.Keychain
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.getSession
import java.security.SecureRandom
import java.util.Base64
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.jsonObject
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.tinylog.kotlin.Logger

class ToolboxEnterpriseAccountProviderImpl(
    downloadManager: DownloadManager,
    keychain: Keychain,
    clock: Clock,
    val enterpriseConfigManager: EnterpriseConfigManager,
    clientProvider: ClientProvider,
    coroutineScope: CoroutineScope,
) : AccountProviderImpl<ToolboxEnterpriseAccount, OAuthSecureToken>(
    "Enterprise",
    "Toolbox Enterprise",
    "toolbox",
    "enterprise/auth",
    OAuthSecureToken.serializer(),
    keychain,
    downloadManager,
    clock,
    clientProvider,
    coroutineScope
), ToolboxEnterpriseAccountProvider {
    /**
     * Recomputed whenever the config or the account list changes, picking the first account whose
     * tbeServerUrl equals the config's. Starting eagerly with null means readers see null until
     * the first combined value arrives.
     */
    override val activeAccount: StateFlow<ToolboxEnterpriseAccount?> = combine(
        enterpriseConfigManager.solidConfig,
        accounts
    ) { config, accounts ->
        accounts.firstOrNull { it.tbeServerUrl == config?.tbeServerUrl }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, null)

    init {
        // Snapshot builds can log in against a TBE server given by TBE_DEBUG_AUTH
        if (Build.isSNAPSHOT) {
            // Debug login runs only on snapshot builds and only when the variable is set. It
            // blocks the constructor until the whole login sequence finishes.
            System.getenv("TBE_DEBUG_AUTH")?.let { tbeUrl ->
                Logger.error("Querying TBE access token via $tbeUrl/auth/realms/toolbox/protocol/openid-connect/token...")
                val client = OkHttpClient.Builder().build()
                val result =
                    client.newCall(
                        Request.Builder()
                            .url(
                                tbeUrl.toHttpUrl().newBuilder("/auth/realms/toolbox/protocol/openid-connect/token")!!
                                    .build()
                            )
                            .post(
                                FormBody.Builder()
                                    .add("client_id", "tbe-server")
                                    .add("username", "toolbox.admin")
                                    .add("password", "<debug-password>")
                                    .add("grant_type", "password")
                                    .build()
                            ).build()
                    )
                        .execute()
                // use closes the response even when require throws. A failed status raises
                // IllegalArgumentException with the response in the message. A missing body falls
                // back to an empty string, which cannot parse as a JSON object.
                val response = result.use {
                    require(result.isSuccessful) { "Request to $tbeUrl must be successful with TBE_DEBUG_AUTH, but was: $result" }
                    jsonx.parseToJsonElement(result.body?.bytes()?.decodeToString() ?: "").jsonObject
                }
                Logger.debug("Got debug tokens for TBE")

                // expiresAt is set 15 minutes before now, so this token counts as already past its
                // expiry when it is stored.
                val token = OAuth2Token(
                    refreshToken = response["refresh_token"].asString(),
                    accessToken = response["access_token"].asString(),
                    accessExpiresIn = 1.seconds,
                    expiresAt = clock.now() - 15.minutes,
                    createdAt = 1.seconds,
                    type = "Bearer"
                )
                // Needs a config to be loaded already, or the !! throws. Setting manual to true
                // makes requestUserDetails return a placeholder account instead of failing when
                // the user lookup is unsuccessful.
                val config = enterpriseConfigManager.solidConfig.value!!.let {
                    createAuthConfiguration(it).copy(
                        manual = true
                    )
                }
                runBlocking {
                    doLoginSequence(downloadManager, token, config)
                }
            }
        }

        // Every config emitted by solidConfig is checked for an overridden token, so a config
        // change that adds an override triggers a fresh login.
        coroutineScope.launch {
            enterpriseConfigManager.solidConfig.collect { config ->
                detectAndApplyOverriddenToken(downloadManager, config)
            }
        }
    }

    /**
     * An override is wrapped as a token with an empty type and a placeholder refresh token. Null
     * means no override is configured.
     */
    private fun getOverriddenToken(config: TbeMachineConfig): OAuth2Token? {
        return if (config.overriddenAuthorization == null) {
            null
        } else OAuth2Token(
            refreshToken = "TBE overridden token, no refresh token",
            accessToken = config.overriddenAuthorization!!,
            type = ""
        )
    }

    /**
     * When the current config carries an override, it wins for every id and the stored token is
     * never read. Otherwise the lookup falls through to the base provider.
     */
    override suspend fun getToken(id: String): OAuthSecureToken? {
        val config = enterpriseConfigManager.solidConfig.value as TbeMachineConfig?
        val overriddenAuthorization = if (config == null) null else getOverriddenToken(config)
        return if (overriddenAuthorization == null) {
            super.getToken(id)
        } else
            OAuthSecureToken(overriddenAuthorization)
    }

    /**
     * Refresh posts JSON to the account's own server at tbeServerUrl + /api/login/refresh, with no
     * extra parameters.
     */
    override fun createRefreshConfiguration(account: ToolboxEnterpriseAccount) =
        RefreshConfiguration(
            account.tbeServerUrl + "/api/login/refresh",
            emptyMap(),
            null,
            RefreshConfiguration.ContentType.JSON
        )

    override fun updateToken(
        previousToken: OAuthSecureToken,
        newToken: OAuth2Token,
    ): OAuthSecureToken = previousToken.updateFrom(newToken)

    override fun updateAccountTimestamp(
        account: ToolboxEnterpriseAccount,
        lastRefreshedAt: Instant,
        refreshExpiresIn: Duration?,
    ): ToolboxEnterpriseAccount = account.copy(
        lastRefreshedAt = lastRefreshedAt,
        refreshExpiresIn = refreshExpiresIn,
    )

    /**
     * authState.value is used as the server URL. If it is null the token is silently dropped and
     * nothing is stored. After the account is added, cancelLogin ends the pending login.
     */
    override suspend fun handle(
        token: OAuth2Token,
        authConfig: AuthConfiguration
    ) {
        val secureToken = OAuthSecureToken(token)
        val serverUrl = authState.value ?: return
        val user = requestUserDetails(secureToken, serverUrl, authConfig).copy(
            lastRefreshedAt = clock.now(),
            refreshExpiresIn = token.refreshExpiresIn
        )
        add(user, secureToken, authConfig)
        cancelLogin()
        Logger.info("Successfully logged in to Toolbox Enterprise as ${user.fullName} (${user.email}/${user.id})")
    }

    /**
     * getSession reads the download session from the coroutine context, so this must run inside
     * doLoginSequence's withContext. Otherwise no session is available.
     */
    private suspend fun requestUserDetails(token: OAuthSecureToken, baseUrl: String, authConfig: AuthConfiguration): ToolboxEnterpriseAccount {
        val tokenText = getSession(coroutineContext).getAsync(
            url = "$baseUrl/api/users/me",
            expectedCheckSum = 0,
            etag = null,
            authHeader = token.authorizationHeader,
        ).let { (result, data) ->
            val message = when (result) {
                is DownloadResult.Downloaded -> "User details are downloaded"
                DownloadResult.Cancelled -> "User details downloading is cancelled"
                is DownloadResult.Failed -> "User details downloading failed: ${result.error}"
                is DownloadResult.NotConnected -> "User details downloading failed because not connected: ${result.error}"
                DownloadResult.NotModified -> "User details are downloaded and not modified"
            }
            Logger.info(message)
            // When unmanual, a failed lookup throws IllegalStateException, and handle stores
            // nothing. When manual, the return exits requestUserDetails itself with the account
            // "NoLoginId-" plus baseUrl and the name "Unknown User".
            if (!result.isSuccessful) {
                if (!authConfig.manual)
                    error(message)
                else
                    return ToolboxEnterpriseAccount("NoLoginId-$baseUrl", fullName = "Unknown User", tbeServerUrl = baseUrl)
            }
            data
        }.decodeToString()

        return ToolboxEnterpriseAccount.fromUserDetails(tokenText, baseUrl)
    }

    /**
     * Example: with base B and no browserUrl, the browser goes to B/api/login and tokens come from
     * B/api/login/token. If browserUrl is set to X, only the browser URL becomes X/api/login. Each
     * call draws a new state and nonce.
     */
    private fun createAuthConfiguration(config: TbeMachineConfig): AuthConfiguration {
        val baseUrl = config.tbeServerUrl
        val authUrl = baseUrl + "/api/login"
        val loginUrl = (config.browserUrl ?: baseUrl) + "/api/login"
        Logger.debug("Using login URL: $loginUrl")
        return AuthConfiguration(
            initialParams = mapOf("source" to "toolbox"),
            token = emptyMap(),
            authorization = loginUrl,
            tokenUrl = "$authUrl/token",
            manual = config.overriddenAuthorization != null,
            serverUrl = baseUrl,
            state = randomUrlSafeString(),
            version = null,
            nonce = randomUrlSafeString(),
            contentType = RefreshConfiguration.ContentType.JSON,
        )
    }

    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters, since 32 × 4 / 3 rounds up to 43
     * and padding is dropped.
     */
    private fun randomUrlSafeString(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * Builds a fresh configuration from the machine config and hands it to the base login flow,
     * returning its result.
     */
    override fun initiateLogin(config: TbeMachineConfig): String {
        return initiateLogin(createAuthConfiguration(config))
    }

    /**
     * Returns null for accounts of any other type.
     */
    override fun tryCast(account: Account) =
        account as? ToolboxEnterpriseAccount

    private suspend fun doLoginSequence(
        downloadManager: DownloadManager,
        token: OAuth2Token,
        authConfig: AuthConfiguration
    ) {
        // Opens a new download session from the manager and runs handle inside it, giving
        // requestUserDetails the session it looks up.
        withContext(downloadManager.createSession()) {
            this@ToolboxEnterpriseAccountProviderImpl.handle(token, authConfig)
        }
    }

    /**
     * Does nothing when no config is loaded or the config has no override. Otherwise it logs in
     * with the override, and the resulting configuration is marked manual.
     */
    private suspend fun detectAndApplyOverriddenToken(downloadManager: DownloadManager, config: TbeMachineConfig?) {
        if (config != null) {
            val overriddenToken = getOverriddenToken(config)
            if (overriddenToken != null) {
                Logger.info("Logging in to Toolbox Enterprise via overridden token...")
                doLoginSequence(downloadManager, overriddenToken, createAuthConfiguration(config))
            }
        }
    }
}
