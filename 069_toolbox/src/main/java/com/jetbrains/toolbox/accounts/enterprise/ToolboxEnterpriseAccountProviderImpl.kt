/*
 * Manages the single account for a JetBrains IDE Services server, tying stored accounts, OAuth
 * logins and machine-config authorizations to the server URL in the enterprise machine config. The
 * active account is derived by combining the config flow with the inherited account list, and the
 * feature-flag service and URI interception both read it. At construction, coroutines apply
 * config-supplied authorization once accountLoaded completes, log out every account when the
 * config later becomes null, and forward feature flags to the change handlers. Because
 * accountLoaded gates that first coroutine, tryLoadAccounts must complete it on every path.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthLandingAction
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadResult

import java.net.URI

import kotlin.text.Charsets
import kotlin.time.Duration

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

import org.tinylog.kotlin.Logger

/**
 * Passes fixed provider names and the auth path to the base class, which holds the account list,
 * auth state and login flow used below.
 */
class ToolboxEnterpriseAccountProviderImpl(
    downloadManager: BasicDownloadManager,
    clock: Clock,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    clientProvider: ClientProvider,
    authManager: AuthManager<ToolboxEnterpriseAccount, in OAuthSecureToken>,
    changeHandlers: List<FeatureFlagChangeHandler>,
    coroutineScope: CoroutineScope,
) : AccountProviderImpl<ToolboxEnterpriseAccount, OAuthSecureToken>(
    name = "Enterprise",
    displayName = "JetBrains IDE Services",
    protocolName = "toolbox",
    authPath = "enterprise/auth",
    downloadManager = downloadManager,
    clock = clock,
    clientProvider = clientProvider,
    authManager = authManager,
    coroutineScope = coroutineScope
), ToolboxEnterpriseAccountProvider {
    /**
     * Picks the first account whose tbeServerUrl equals the machine config's server URL. With no
     * config the comparison is against null, so accounts that have a URL never match. Eagerly
     * shared, so value starts at null and then tracks both flows.
     */
    override val activeAccount = combine(enterpriseConfigManager.config, accounts) { config, accounts ->
        accounts.firstOrNull { account -> account.tbeServerUrl == config?.machineConfig?.tbeServerUrl }
    }
        .stateIn(coroutineScope, SharingStarted.Eagerly, null)

    /**
     * Matches on host only, so a URI whose host equals the configured server's host gets the
     * current active account regardless of path or scheme.
     */
    override fun getAccountToInterceptUri(uri: URI): ToolboxEnterpriseAccount? {
        val id = uri.host
        val tbeServerUrl = enterpriseConfigManager.config.value?.machineConfig?.tbeServerUrl
        val tbeServerUrlHost = tbeServerUrl?.toUriOrNull()?.host
        if (id == tbeServerUrlHost) {
            return activeAccount.value
        }
        return null
    }

    /**
     * Declared above the init block so it is already built when init starts collecting its flags;
     * Kotlin runs initializers in textual order.
     */
    val featureFlagsService =
        ToolboxEnterpriseFeatureFlagsService(activeAccount, downloadManager, coroutineScope)

    override fun updateAccountTimestamp(
        account: ToolboxEnterpriseAccount,
        lastRefreshedAt: Instant?,
        refreshExpiresIn: Duration?
    ): ToolboxEnterpriseAccount {
        // A null lastRefreshedAt keeps the old timestamp, but refreshExpiresIn is always
        // overwritten. For example, passing (null, null) keeps the refresh time and clears the
        // expiry.
        return account.copy(lastRefreshedAt = lastRefreshedAt ?: account.lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)
    }

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        // When the machine config supplies an authorization, the config collector in init creates
        // the account instead, so OAuth results are ignored.
        if (enterpriseConfigManager.config.value?.machineConfig?.overriddenAuthorization != null) {
            return
        }

        val secureToken = OAuthSecureToken(token)
        // The base URL of the login in progress comes from the inherited authState; without one
        // the token is dropped.
        val baseUrl = authState.value ?: return
        val accountTemp = requestUserDetails(baseUrl, authConfig.manual, secureToken.authorizationHeader)
        val account = accountTemp.copy(
            lastRefreshedAt = clock.now(),
            refreshExpiresIn = null
        )

        // Every existing account is logged out before the new one is added, so at most one login
        // survives.
        for (accountToClear in accounts.value) {
            logout(accountToClear.id)
        }

        add(account, secureToken, authConfig)

        // Ends the pending login only after the account is stored.
        cancelLogin()
        Logger.info("Successfully logged in to JetBrains IDE Services as ${account.fullName} (${account.email}/${account.id})")
    }

    private suspend fun requestUserDetails(
        baseUrl: String, isManual: Boolean, authHeader: String
    ): ToolboxEnterpriseAccount {
        val url = "$baseUrl/api/users/me"
        val session = downloadManager.createSession()
        // Sends the given header as the authorization for a single request from a fresh session.
        val (downloadResult, bytes) = session.getAsync(url, 0L, null, authHeader)
        val logPrefix = when (downloadResult) {
            is DownloadResult.Downloaded -> "User details are downloaded"
            DownloadResult.Cancelled -> "User details downloading is cancelled"
            is DownloadResult.Failed -> "User details downloading failed: ${downloadResult.error}"
            is DownloadResult.NotConnected -> "User details downloading failed because not connected: ${downloadResult.error}"
            DownloadResult.NotModified -> "User details are downloaded and not modified"
        }
        Logger.info(logPrefix)
        // Manual logins fall back to a placeholder account keyed by the base URL when the request
        // fails, while other logins fail with the logged message. Both NotModified and Downloaded
        // feed isSuccessful, whose exact rules live in DownloadResult.
        return if (!downloadResult.isSuccessful) {
            if (isManual) {
                ToolboxEnterpriseAccount(
                    id = "NoLoginId-${baseUrl}",
                    fullName = "Unknown User",
                    tbeServerUrl = baseUrl
                )
            } else {
                throw IllegalStateException(logPrefix)
            }
        } else {
            ToolboxEnterpriseAccount.fromUserDetails(bytes.toString(Charsets.UTF_8), baseUrl)
        }
    }

    /**
     * Completed by tryLoadAccounts; the config collector waits on it so stored accounts are
     * reconciled before config authorization is applied.
     */
    override val accountLoaded = CompletableDeferred<Unit>()

    init {
        // Always requests details in manual mode, so a failed request still yields the placeholder
        // account rather than an exception. Accounts differing in id or server URL are logged out,
        // then the account is stored through updateAccount with a lambda that ignores the previous
        // value.
        suspend fun createOrUpdateAccount(tbeAccessToken : String, tbeMachineConfig : TbeMachineConfig){
            val tbeServerUrl = tbeMachineConfig.tbeServerUrl

            val user = requestUserDetails(tbeServerUrl, true, tbeAccessToken)
            val account = user.copy(lastRefreshedAt = clock.now(), refreshExpiresIn = null)

            val inactiveAccounts = accounts.value.filter {
                it.id != account.id || it.tbeServerUrl != account.tbeServerUrl
            }
            inactiveAccounts.forEach { logout(it.id) }

            updateAccount(account.id) { account }
        }

        // Only in snapshot builds with TBE_DEBUG_AUTH set: a blocking password-grant request runs
        // during construction, and its access_token is used as a Bearer header. A non-success
        // response fails the require check, and a missing access_token makes getValue throw. No
        // account is created if the machine config is absent at this moment.
        if (Build.isSNAPSHOT()) {
            val authUrl = System.getenv("TBE_DEBUG_AUTH")
            if (authUrl != null) {
                run {
                    Logger.error("Querying TBE access token via $authUrl/auth/realms/toolbox/protocol/openid-connect/token...")
                    val client = OkHttpClient.Builder().build()
                    val request = okhttp3.Request.Builder()
                        .url(authUrl.toHttpUrl().newBuilder("/auth/realms/toolbox/protocol/openid-connect/token")!!.build())
                        .post(
                            FormBody.Builder()
                                .add("client_id", "tbe-server")
                                .add("username", "toolbox.admin")
                                .add("password", "<password>")
                                .add("grant_type", "password")
                                .build(),
                        )
                        .build()
                    val respStr = client.newCall(request).execute().use { response ->
                        require(response.isSuccessful) { "Request to ${authUrl} must be successful with TBE_DEBUG_AUTH, but was: $response" }
                        response.body?.string() ?: ""
                    }
                    Logger.debug("Got debug tokens for TBE")
                    val responseJson = jsonx.parseToJsonElement(respStr).jsonObject
                    runBlocking {
                        val accessToken = responseJson.getValue("access_token").jsonPrimitive.content
                        val machineConfig = enterpriseConfigManager.config.value?.machineConfig
                        if (machineConfig != null) {
                            createOrUpdateAccount("Bearer $accessToken", machineConfig)
                        }
                    }
                }
            }
        }
        coroutineScope.launch {
            accountLoaded.await()
            // collectLatest cancels an unfinished account update when a newer config arrives, so
            // only the latest authorization wins.
            enterpriseConfigManager.config.collectLatest { config ->
                // an authorization given by the machine config replaces the interactive login
                val machineConfig = config?.machineConfig ?: return@collectLatest
                val authorization = machineConfig.overriddenAuthorization ?: return@collectLatest
                createOrUpdateAccount(authorization, machineConfig)
            }
        }
        coroutineScope.launch {
            // drop(1) skips the value current at subscription, so only a later change to null logs
            // every account out.
            enterpriseConfigManager.config.drop(1).filter { config -> config == null }.collect {
                accounts.value.forEach { account -> logout(account.id) }
            }
        }

        coroutineScope.launch {
            // Any value that is not FeatureFlags is reported to every handler as null.
            featureFlagsService.featureFlags.collect { featureFlags ->
                if (featureFlags is FeatureFlags) {
                    changeHandlers.forEach { handler ->
                        handler.flagsChanged(featureFlags)
                    }
                } else {
                    changeHandlers.forEach { handler ->
                        handler.flagsChanged(null)
                    }
                }
            }
        }

    }

    private fun createAuthConfiguration(config : TbeMachineConfig) : AuthConfiguration {
        val tbeServerEndpoint = config.tbeServerUrl
        // With server URL S and no browserUrl, the login page is S/api/login and the token
        // endpoint S/api/login/token. A browserUrl replaces only the login page base.
        val loginUrl = "${config.browserUrl ?: tbeServerEndpoint}/api/login"
        Logger.debug("Using login URL: $loginUrl")
            val configuration = AuthConfiguration(
                authParams = mapOf("source" to "toolbox"),
                tokenParams = mapOf(),
                authorizationUrl = loginUrl,
                accessTokenUrl = "$tbeServerEndpoint/api/login/token",
                manual = config.overriddenAuthorization != null,
                landingAction = if (config.overriddenAuthorization != null) AuthLandingAction.NONE else AuthLandingAction.SHOW_WINDOW,
                tbeServerUrl = tbeServerEndpoint,
                clientId = "challenge",
                clientSecret = "verifier",
                contentType = ContentType.JSON,
            )
        return configuration
    }

    override fun initiateLogin(config: TbeMachineConfig, landingAction: AuthLandingAction?): String {
        val configuration = createAuthConfiguration(config)
        // A caller-given landing action overrides the one derived from the config; the base class
        // then starts the login and returns its string.
        return initiateLogin(if (landingAction != null) configuration.copy(landingAction = landingAction) else configuration)
    }

    override fun tryCast(account: Account): ToolboxEnterpriseAccount? {
        return account as? ToolboxEnterpriseAccount
    }

    /**
     * Reconciles persisted accounts with the configured server and completes accountLoaded on
     * every path.
     */
    override fun tryLoadAccounts(accounts: List<Account>) {
        val enterpriseAccounts = accounts.mapNotNull { this.tryCast(it) }
        if (enterpriseAccounts.isEmpty()) {
            accountLoaded.complete(Unit)
            return
        }
        // no config - no master
        val config = enterpriseConfigManager.config.value
        if (config == null) {
            // Retries once a non-null config appears, passing only the enterprise accounts;
            // accountLoaded completes now rather than waiting.
            coroutineScope.launch {
                enterpriseConfigManager.config.filterNotNull().first()
                tryLoadAccounts(enterpriseAccounts)
            }
            accountLoaded.complete(Unit)
            return
        }
        // match account with server specified from config
        val masterAccounts = enterpriseAccounts.filter { account -> account.tbeServerUrl == config.machineConfig.tbeServerUrl }
        val activeAccountLocal = this.activeAccount.value
        // With no active account the first matching account is stored, which lets activeAccount
        // select it.
        if (activeAccountLocal == null) {
            masterAccounts.firstOrNull()?.let { account ->
                updateAccount(account.id) { account }
            }
        }
        // if there is no active account, keep only the first matching one
        val accountsToBeRemoved = if (activeAccountLocal != null) {
            masterAccounts.filter { account -> account.id != activeAccountLocal.id }
        } else {
            masterAccounts.drop(1)
        }
        // For example, with stored A(S), B(S) and C(T), config server S and no active account, A
        // stays while B and C are logged out.
        val invalidAccounts =
            enterpriseAccounts.filter { account -> account.tbeServerUrl != config.machineConfig.tbeServerUrl } + accountsToBeRemoved
        if (invalidAccounts.isNotEmpty()) {
            // Logouts run in a coroutine, so they may finish after accountLoaded completes.
            coroutineScope.launch {
                invalidAccounts.forEach { account -> logout(account.id) }
            }
        }
        accountLoaded.complete(Unit)
    }
}
