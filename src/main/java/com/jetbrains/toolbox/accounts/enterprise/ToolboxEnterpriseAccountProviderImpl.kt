/*
 * Manages JetBrains IDE Services accounts and allows at most one of them to stay active, which is
 * the account whose server URL matches the current machine config. Accounts come from three paths:
 * a browser OAuth callback (handle), an external login (handleExternalLogin), or an authorization
 * value set in the machine config, which is applied from the config collector once tryLoadAccounts
 * has completed accountLoaded. Each path first fetches the user profile through
 * requestUserDetails. It then logs out the other accounts and stores the new one in the shared
 * accounts flow, from which activeAccount and request interception read.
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
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.UnauthorizedResponseAuthInterceptorCustomizer
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.datetime.toDeprecatedInstant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.tinylog.kotlin.Logger

internal class ToolboxEnterpriseAccountProviderImpl(
  downloadManager: BasicDownloadManager,
  clock: Clock,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  clientProvider: ClientProvider,
  authManager: AuthManager<ToolboxEnterpriseAccount, in OAuthSecureToken>,
  coroutineScope: CoroutineScope,
  unauthorizedResponseAuthInterceptorCustomizer: UnauthorizedResponseAuthInterceptorCustomizer?,
) : AccountProviderImpl<ToolboxEnterpriseAccount, OAuthSecureToken>(
  id = "Enterprise",
  displayName = "JetBrains IDE Services",
  urlHost = "toolbox",
  urlPrefix = "enterprise/auth",
  downloadManager = downloadManager,
  clock = clock,
  clientProvider = clientProvider,
  authManager = authManager,
  coroutineScope = coroutineScope,
  unauthorizedResponseAuthInterceptorCustomizer = unauthorizedResponseAuthInterceptorCustomizer,
), ToolboxEnterpriseAccountProvider {

  /**
   * Recomputed whenever the config or the account list changes. When there is no config, serverUrl
   * is null, so an account matches only if its own URL equals null. The value starts as null until
   * the first combination is emitted.
   */
  override val activeAccount: StateFlow<ToolboxEnterpriseAccount?> =
    enterpriseConfigManager.config.combine(accounts) { config, accountList ->
      val serverUrl = config?.machineConfig?.tbeServerUrl
      accountList.firstOrNull { it.tbeServerUrl == serverUrl }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, null)

  override fun updateAccountTimestamp(
    account: ToolboxEnterpriseAccount,
    lastRefreshedAt: Instant?,
    refreshExpiresIn: Duration?
  ): ToolboxEnterpriseAccount {
    // A null lastRefreshedAt keeps the stored timestamp, but refreshExpiresIn is always replaced,
    // even by null.
    return account.copy(lastRefreshedAt = lastRefreshedAt ?: account.lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)
  }

  /**
   * Effectively updates [account] with info, fetched from the auth provider.
   * If fails to update, the original [account] is returned.
   */
  override suspend fun updateAccountFromAuth(account: ToolboxEnterpriseAccount, auth: String): ToolboxEnterpriseAccount {
    // Runs without a manual fallback, so a failed profile download throws inside
    // requestUserDetails and falls to the generic catch below.
    return try {
      val newAccountData = requestUserDetails(account.tbeServerUrl, manual = false, authorization = auth)
      account.copy(
        email = newAccountData.email,
        fullName = newAccountData.fullName,
        role = newAccountData.role,
      )
    }
    catch (ce: CancellationException) {
      // Cancellation is rethrown so the enclosing coroutine still stops, instead of being logged
      // and turned into the unchanged account.
      throw ce
    }
    catch (e: Exception) {
      Logger.warn(e, "Couldn't update JetBrains IDE Services account ${account.id} info")
      account
    }
  }

  /**
   * Completed by every branch of tryLoadAccounts. The config collector below waits on it, so
   * config-supplied authorization is applied only after stored accounts are loaded.
   */
  override val accountLoaded = CompletableDeferred<Unit>()

  init {
    // Uses manual = true, so a failed profile request still yields the placeholder
    // "NoLoginId-<baseUrl>" account instead of throwing.
    suspend fun createOrUpdateAccount(token: String, tbeMachineConfig: TbeMachineConfig) {
      val baseUrl = tbeMachineConfig.tbeServerUrl
      val account = requestUserDetails(baseUrl, manual = true, token).copy(
        lastRefreshedAt = clock.now().toDeprecatedInstant()
      )
      // Logs out every account except one with both the same id and the same server URL, then
      // upserts the fetched account without passing any token to add.
      accounts.value
        // remove all other accounts
        .filter { it.id != account.id || it.tbeServerUrl != account.tbeServerUrl }
        .forEach { logout(it.id) }
      updateAccount(account.id) { account }
    }

    // In snapshot builds, TBE_DEBUG_AUTH may point to a TBE server whose token endpoint is used to log in directly.
    if (Build.isSNAPSHOT) {
      // Runs synchronously during construction. It posts a password-grant form and blocks on the
      // response.
      System.getenv("TBE_DEBUG_AUTH")?.let { tbeServerHost ->
        Logger.error("Querying TBE access token via $tbeServerHost/auth/realms/toolbox/protocol/openid-connect/token...")

        val response = OkHttpClient.Builder().build().newCall(
          Request.Builder()
            .url(tbeServerHost.toHttpUrl().newBuilder("/auth/realms/toolbox/protocol/openid-connect/token")!!.build())
            .post(
              FormBody.Builder()
                .add("client_id", "tbe-server")
                .add("username", "toolbox.admin")
                .add("password", "PASSWORD_PLACEHOLDER")
                .add("grant_type", "password")
                .build()
            ).build()
        ).execute()

        val responseString = response.use {
          // A failed response throws IllegalArgumentException out of the constructor.
          require(response.isSuccessful) { "Request to $tbeServerHost must be successful with TBE_DEBUG_AUTH, but was: $response" }
          // A missing body becomes an empty string, which the JSON parse on the next line then
          // rejects.
          response.body?.string() ?: ""
        }
        Logger.debug("Received debug authentication response from TBE")
        val responseJson = jsonx.parseToJsonElement(responseString).jsonObject

        runBlocking {
          // getValue throws if the response has no access_token.
          val accessToken = responseJson.getValue("access_token").jsonPrimitive.content
          // Without a machine config no account is created, and the token is dropped.
          val machineConfig = enterpriseConfigManager.config.value?.machineConfig ?: return@runBlocking
          createOrUpdateAccount("Bearer $accessToken", machineConfig)
        }
      }
    }

    coroutineScope.launch {
      accountLoaded.await()
      // collectLatest cancels an in-flight createOrUpdateAccount when a newer config arrives.
      // Configs without overriddenAuthorization are skipped, so accounts are left as they are.
      enterpriseConfigManager.config.collectLatest { config ->
        val machineConfig = config?.machineConfig ?: return@collectLatest
        val token = machineConfig.overriddenAuthorization ?: return@collectLatest
        createOrUpdateAccount(token, machineConfig)
      }
      // Reached only if the config collection ends.
      error("SharedFlow never completes, this call should never return.")
    }
    coroutineScope.launch {
      // drop(1) skips the value delivered on subscription, so only a later change to a null config
      // logs out every account.
      enterpriseConfigManager.config.drop(1).filter { it == null }.collect {
        accounts.value.forEach { account -> logout(account.id) }
      }
    }
  }

  override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
    // While the config supplies the authorization, the account is driven by the config collector
    // and OAuth callbacks are ignored.
    if (enterpriseConfigManager.config.value?.machineConfig?.overriddenAuthorization != null) {
      return
    }
    // authState holds the base URL of a pending login. A null value means no login is pending, and
    // the token is discarded.
    val baseUrl = authState.value ?: return
    val secureToken = OAuthSecureToken(token)
    completeLogin(baseUrl, secureToken, authConfig)
    // Not reached if completeLogin throws, so the pending state then stays set.
    cancelLogin()
  }

  override suspend fun handleExternalLogin(baseUrl: String, token: OAuthSecureToken) {
    val config = enterpriseConfigManager.config.value?.machineConfig
      ?: error("No active JetBrains IDE Services organization is available.")
    if (config.overriddenAuthorization != null) {
      return
    }
    // The landing action is forced to NONE, whatever the config would choose.
    val authConfig = createAuthConfiguration(config).copy(landingAction = AuthLandingAction.NONE)
    completeLogin(baseUrl, token, authConfig)
  }

  /**
   * Unlike createOrUpdateAccount, this logs out every account, including one with the same id,
   * before add stores the account together with its token.
   */
  private suspend fun completeLogin(baseUrl: String, secureToken: OAuthSecureToken, authConfig: AuthConfiguration) {
    val account = requestUserDetails(baseUrl, authConfig.manual, secureToken.authorizationHeader).copy(
      lastRefreshedAt = clock.now().toDeprecatedInstant()
    )
    // remove all existing accounts
    accounts.value.forEach {
      logout(it.id)
    }
    add(account, secureToken, authConfig)
    Logger.info("Successfully logged in to JetBrains IDE Services as ${account.fullName} (${account.email}/${account.id})")
  }

  override fun getAccountToInterceptUri(uri: URI): ToolboxEnterpriseAccount? {
    val serverUri = enterpriseConfigManager.config.value?.machineConfig?.tbeServerUrl?.toUriOrNull()
    // Only the host is compared, so another scheme or port on the same host is still intercepted. The login and token
    // refresh requests (`/api/login...`) are not: they carry no account's token, and a refresh is made while the auth
    // manager holds its lock, which the interceptor's lookup would wait for.
    return if (uri.host == serverUri?.host && !uri.path.startsWith("${serverUri?.path}/api/login")) activeAccount.value else null
  }

  /**
   * Performs a GET on <baseUrl>/api/users/me with the given Authorization header and logs the
   * outcome.
   */
  private suspend fun requestUserDetails(
    baseUrl: String,
    manual: Boolean,
    authorization: String
  ): ToolboxEnterpriseAccount {
    val userProfileUrl = "$baseUrl/api/users/me"
    val session = downloadManager.createSession()
    val (result, bytes) = session.getAsync(userProfileUrl, 0L, null, authorization)

    // The when lists each DownloadResult case, and the resulting text is reused as the exception
    // message below.
    val resultString = when (result) {
      is DownloadResult.Downloaded -> "User details are downloaded"
      DownloadResult.Cancelled -> "User details downloading is cancelled"
      is DownloadResult.Failed -> "User details downloading failed: ${result.error}"
      is DownloadResult.NotConnected -> "User details downloading failed because not connected: ${result.error}"
      DownloadResult.NotModified -> "User details are downloaded and not modified"
    }
    Logger.info(resultString)

    val account = if (result.isSuccessful()) {
      ToolboxEnterpriseAccount.fromUserDetails(String(bytes), baseUrl)
    }
    else {
      // Manual logins tolerate a failed profile fetch by creating a placeholder keyed by server
      // URL. Non-manual calls throw IllegalStateException with the logged text.
      if (manual) {
        ToolboxEnterpriseAccount(
          id = "NoLoginId-$baseUrl",
          fullName = "Unknown User",
          tbeServerUrl = baseUrl
        )
      }
      else {
        error(resultString)
      }
    }
    return account
  }

  private fun createAuthConfiguration(config: TbeMachineConfig): AuthConfiguration {
    val baseUrl = config.tbeServerUrl

    val authParameters: Map<String, String> = mapOf(
      "source" to "toolbox"
    )
    val tokenParameters = mapOf<String, String>()

    val loginUrl = "$baseUrl/api/login"
    // Prefer the browser URL if configured; else fall back to the API URL.
    val loginWebUrl = (config.browserUrl ?: baseUrl) + "/api/login"
    Logger.debug("Using login URL: $loginWebUrl")
    val tokenUrl = "$loginUrl/token"

    return AuthConfiguration(
      authParameters,
      tokenParameters,
      loginWebUrl,
      tokenUrl = tokenUrl,
      manual = config.overriddenAuthorization != null,
      landingAction = if (config.overriddenAuthorization == null) AuthLandingAction.SHOW_WINDOW else AuthLandingAction.NONE,
      baseUrl = baseUrl,
      codeChallengeParamName = "challenge",
      verifierParamName = "verifier",
      contentType = ContentType.JSON,
    )
  }

  override fun initiateLogin(config: TbeMachineConfig, landingAction: AuthLandingAction?): String {
    val authConfiguration = createAuthConfiguration(config).let {
      // A null landingAction keeps the value chosen by createAuthConfiguration.
      landingAction?.let { action -> it.copy(landingAction = action) } ?: it
    }
    return initiateLogin(authConfiguration)
  }

  /**
   * Expires the session of the active account immediately.
   */
  override fun expireActiveSession() {
    // Records now as the refresh time with a zero refresh lifetime. If the account vanished
    // meanwhile, updateAccount receives null and keeps it absent.
    activeAccount.value?.let {
      updateAccount(it.id) { acc ->
        acc?.let { updateAccountTimestamp(acc, clock.now().toDeprecatedInstant(), Duration.ZERO) }
      }
    }
  }

  override fun tryCast(account: Account): ToolboxEnterpriseAccount? {
    return account as? ToolboxEnterpriseAccount
  }

  /**
   * Only enterprise accounts are considered. accountLoaded is completed on every return path so
   * the config collector can start.
   */
  override fun tryLoadAccounts(accounts: List<Account>) {
    val enterpriseAccounts = accounts.mapNotNull { tryCast(it) }

    if (enterpriseAccounts.isEmpty()) {
      accountLoaded.complete(Unit)
      return
    }

    val currentConfig = enterpriseConfigManager.config.value

    // Without a config the server URL is unknown, so all accounts are kept. The updates are
    // launched and not awaited before accountLoaded completes.
    if (currentConfig == null) {
      // Config not yet loaded, we don't know the server URL yet; keep all accounts.
      coroutineScope.launch {
        enterpriseAccounts.forEach { account ->
          updateAccount(account.id) { account }
        }
      }

      accountLoaded.complete(Unit)
      return
    }

    // Example: config server S with stored accounts A(S), B(S), C(T) and no active account. A is
    // installed here, while B (extra) and C (other server) are logged out below.
    val validatedAccounts = enterpriseAccounts.filter { it.tbeServerUrl == currentConfig.machineConfig.tbeServerUrl }

    // Read before the update above, so it still reflects the state before this call. The drop(1)
    // branch accounts for the first validated account being installed.
    val activeAccount = activeAccount.value
    if (activeAccount == null) {
      validatedAccounts.firstOrNull()?.let { account ->
        updateAccount(account.id) { account }
      }
    }

    val extraValidatedAccounts = if (activeAccount != null) {
      validatedAccounts.filter { it.id != activeAccount.id }
    }
    else {
      validatedAccounts.drop(1)
    }

    val invalidAccounts = enterpriseAccounts.filter {
      it.tbeServerUrl != currentConfig.machineConfig.tbeServerUrl
    } + extraValidatedAccounts

    if (invalidAccounts.isNotEmpty()) {
      // Logouts run asynchronously and may finish after accountLoaded completes.
      coroutineScope.launch {
        invalidAccounts.forEach { logout(it.id) }
      }
    }

    accountLoaded.complete(Unit)
  }
}
