/*
 * Signs in to a JetBrains Account on top of the generic account provider, building an OAuth
 * authorization-code request from endpoint URLs that are refreshed in the background. When a token
 * arrives, handle decodes its OIDC id_token into an account, logs out the current active account
 * and adds the new one. The active account is the first entry of the inherited accounts flow.
 * handle, logout and tryLoadAccounts keep the jba settings entry and the IntelliJ user id in step
 * with that account.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.RefreshingValue
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountOIDCToken
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.settings.JetBrainsAccountSettings
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import java.net.URI
import java.util.Base64
import java.util.UUID
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toDeprecatedInstant
import org.tinylog.kotlin.Logger

internal class JetBrainsAccountProviderImpl(
  private val intellijPreferenceManager: IntellijPreferenceManager,
  private val jbaConfig: JetBrainsAccountConfig,
  private val settingsManager: SettingsManager,
  downloadManager: BasicDownloadManager,
  clock: Clock,
  clientProvider: ClientProvider,
  authManager: AuthManager<JetBrainsAccount, in JetBrainsAccountSecureToken>,
  coroutineScope: CoroutineScope,
) : AccountProviderImpl<JetBrainsAccount, JetBrainsAccountSecureToken>(
  "JetBrains Account",
  "JetBrains Account",
  "toolbox", "jba",
  downloadManager,
  clock,
  clientProvider,
  authManager,
  coroutineScope,
), JetBrainsAccountProvider {
  /**
   * The lazy delegate defers building the refreshing value until urls is first read; it is given
   * fallbackUrls and a lambda that calls fetchOAuthUrls.
   */
  private val refreshingUrls by lazy {
    RefreshingValue.refreshing(
      coroutineScope,
      jbaConfig.fallbackUrls,
    ) {
      jbaConfig.fetchOAuthUrls()
    }
  }
  /**
   * Read again on every access, so each login uses whatever value the refreshing holder has at
   * that moment.
   */
  private val urls get() = refreshingUrls.value

  /**
   * Only the first stored account counts as active; an empty list gives null.
   */
  override val activeAccount: StateFlow<JetBrainsAccount?> = accounts.mapState {
    it.firstOrNull()
  }

  /**
   * A null lastRefreshedAt keeps the old timestamp, but refreshExpiresIn is always replaced, even
   * by null.
   */
  override fun updateAccountTimestamp(
    account: JetBrainsAccount,
    lastRefreshedAt: Instant?,
    refreshExpiresIn: Duration?
  ): JetBrainsAccount {
    return account.copy(
      lastRefreshedAt = lastRefreshedAt ?: account.lastRefreshedAt,
      refreshExpiresIn = refreshExpiresIn
    )
  }

  override suspend fun updateAccountFromAuth(
    account: JetBrainsAccount,
    auth: String
  ): JetBrainsAccount {
    // A header such as "Bearer x.y.z" becomes "x.y.z"; claims absent from the token keep the
    // account's existing values.
    val token = parseOIDCToken(auth.removePrefix("Bearer "))
    return account.copy(
      fullName = token.fullName ?: account.fullName,
      email = token.email ?: account.email,
      linkedEmails = token.linkedEmails ?: account.linkedEmails
    )
  }

  /**
   * Returns the active account only for jetbrains.com, toolbox.app or their subdomains, and null
   * when no account is active.
   */
  override fun getAccountToInterceptUri(uri: URI): JetBrainsAccount? {
    return activeAccount.value?.takeIf {
      val origin = uri.host
      isHostOrSubdomainOf(origin, "jetbrains.com") || isHostOrSubdomainOf(origin, "toolbox.app")
    }
  }

  private fun isHostOrSubdomainOf(host: String, domain: String): Boolean {
    // The leading dot in the suffix means api.jetbrains.com matches but notjetbrains.com does not.
    return host.equals(domain, ignoreCase = true) || host.endsWith(".$domain", ignoreCase = true)
  }

  override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
    val jbaToken = JetBrainsAccountSecureToken(token, authConfig.requestId)
    val parsedToken = parseOIDCToken(jbaToken.idToken)
    // Missing claims fall back: id uses accountId, else sub; email uses sub; fullName and
    // linkedEmails become empty.
    val account = JetBrainsAccount(
      id = parsedToken.accountId ?: parsedToken.sub,
      fullName = parsedToken.fullName ?: "",
      jbaLogin = parsedToken.jbaLogin,
      email = parsedToken.email ?: parsedToken.sub,
      linkedEmails = parsedToken.linkedEmails ?: emptyList(),
      lastRefreshedAt = clock.now().toDeprecatedInstant(),
      refreshExpiresIn = token.refreshExpiresIn
    )

    // Logging out first lets the new account become the first, and so active, entry; logout clears
    // settings and the IntelliJ id, which the next lines set again.
    activeAccount.value?.let {
      logout(it.id)
    }
    add(account, jbaToken, authConfig)

    settingsManager.updateSettings { current: SelfSettings -> current.copy(jba = JetBrainsAccountSettings(account.id)) }
    intellijPreferenceManager.setIntelliJUserId(parsedToken.accountUid, jbaToken.idToken)

    cancelLogin()
  }

  override suspend fun tryHandleIDEToken(ideToken: String): Boolean {
    // The IDE token is Base64 of an OAuth2Response JSON; any decode or parse failure emits
    // MalformedToken, cancels the login and returns false.
    val token = try {
      val decodedToken = String(Base64.getDecoder().decode(ideToken))
      jsonx.decodeFromString<OAuth2Response>(decodedToken)
    } catch (err: Exception) {
      Logger.error(err, "Malformed IDE authorization token")
      _authEvent.emit(AuthEvent.MalformedToken(this))
      cancelLogin()
      return false
    }
    // Any exception while handling the decoded token is turned into false.
    return runCatching { handle(token) }.getOrDefault(false)
  }

  override fun initiateLogin(manual: Boolean): String {
    val redirectUri = if (manual) {
      urls.manualRedirectUri
    } else {
      urls.redirectUri
    }

    val oauthParams = mapOf<String, String>(
      "client_id" to jbaConfig.oAuthClientId,
      "response_type" to "code",
      "scope" to sequenceOf("offline_access", "openid", "r_assets", "r_ide_auth").toList().joinToString("%20")
    )
    val tokenParams = mapOf(
      "grant_type" to "authorization_code",
      "client_id" to jbaConfig.oAuthClientId
    )
    // A fresh id per attempt; it travels in the AuthConfiguration and is stored with the token in
    // handle.
    val requestId = UUID.randomUUID().toString()
    Logger.info("Creating session ID '${requestId}'")

    return initiateLogin(
      AuthConfiguration(
        authUrl = urls.authUrl,
        tokenUrl = urls.tokenUrl,
        baseUrl = urls.authUrl,
        authParams = oauthParams,
        tokenParams = tokenParams,
        manual = manual,
        redirectUrl = redirectUri,
        requestId = requestId
      )
    )
  }

  /**
   * Makes the given account the stored one and caches the raw authorization string as its token,
   * with every other token field null.
   */
  override suspend fun handleCredentials(account: JetBrainsAccount, authorization: String) {
    activeAccount.value?.let {
      logout(it.id)
    }
    updateAccount(account.id) { account }
    authManager.cache(account.id, AuthToken(authorization, null, null, null))
  }

  override suspend fun logout(id: String) {
    // Checked before super.logout, because afterwards the account may no longer be first in
    // accounts.
    val shouldUpdateIntelliJAuth = activeAccount.value?.id == id
    super.logout(id)
    if (shouldUpdateIntelliJAuth) {
      settingsManager.updateSettings { current: SelfSettings -> current.copy(jba = JetBrainsAccountSettings()) }
      intellijPreferenceManager.removeIntelliJUserId()
    }
  }

  override fun tryCast(account: Account): JetBrainsAccount? {
    return account as? JetBrainsAccount
  }

  /**
   * Keeps exactly one JetBrains account from a loaded list; with none, the jba settings entry is
   * reset.
   */
  override fun tryLoadAccounts(accounts: List<Account>) {
    val jbAccounts = accounts.mapNotNull(::tryCast)
    if (jbAccounts.isEmpty()) {
      settingsManager.updateSettings { current: SelfSettings -> current.copy(jba = JetBrainsAccountSettings()) }
      return
    }

    // Prefers the account whose id matches the saved active id, otherwise the first one.
    val activeAccount =
      jbAccounts.find { i -> i.id == settingsManager.settings.value.jba.active }
        ?: jbAccounts.first()
    settingsManager.updateSettings { current: SelfSettings -> current.copy(jba = JetBrainsAccountSettings(activeAccount.id)) }
    updateAccount(activeAccount.id) { activeAccount }

    // The other accounts are dropped after a 10-second delay, and the event naming the kept
    // account is emitted first.
    val accountsToRemove = jbAccounts.filterNot { it == activeAccount }
    if (accountsToRemove.isNotEmpty()) {
      coroutineScope.launch {
        delay(10000L) // Wait before reporting and removing the extra accounts
        _authEvent.emit(AuthEvent.ExtraAccountsRemoved(this@JetBrainsAccountProviderImpl, activeAccount))
        accountsToRemove.forEach { authManager.remove(it.id) }
      }
    }
  }

}

/**
 * Expects three dot-separated parts and decodes only the middle payload as JSON; for example "a.b"
 * is rejected with AuthorizationRejectionException.
 */
internal fun parseOIDCToken(idToken: String): JetBrainsAccountOIDCToken {
  val idTokenParts = idToken.split('.')
  if (idTokenParts.size != 3) {
    throw AuthorizationRejectionException("Incorrect id_token format")
  }
  return jsonx.decodeFromString<JetBrainsAccountOIDCToken>(tokenDecoder.decode(idTokenParts[1]).decodeToString())
}


/**
 * The URL-safe alphabet with optional padding accepts segments both with and without trailing '='.
 */
private val tokenDecoder = kotlin.io.encoding.Base64.UrlSafe.withPadding(kotlin.io.encoding.Base64.PaddingOption.PRESENT_OPTIONAL)
