/*
 * Connects JetBrains Account sign-in to the shared OAuth account machinery. It builds the login,
 * token-exchange and refresh settings from the endpoint set held in `urls`. It turns each OAuth
 * token into a `JetBrainsAccount` by reading its OIDC claims. Storage, refresh and logout come
 * from the base class. Only one account is kept: a new login first logs out the current one, and
 * loading drops all but one stored account. Each login, token import and account load copies the
 * account's uid and id token into IntelliJ preferences, and each logout removes them.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.RefreshingValue.Companion.refreshing
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.Keychain
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.JetBrainsAccountSettings
import com.jetbrains.toolbox.settings.SettingsManager
import java.util.Base64
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

internal class JetBrainsAccountProviderImpl(
    private val intellijPreferenceManager: IntellijPreferenceManager,
    private val jbaConfig: JetBrainsAccountConfig,
    private val settingsManager: SettingsManager,
    keychain: Keychain,
    downloadManager: DownloadManager,
    clock: Clock,
    clientProvider: ClientProvider,
    coroutineScope: CoroutineScope,
) : AccountProviderImpl<JetBrainsAccount, JetBrainsAccountSecureToken>(
    name = "JetBrains Account",
    displayAccountType = "JetBrains Account",
    localizationOwner = "toolbox",
    localizationScope = "jba",
    serializer = JetBrainsAccountSecureToken.serializer(),
    keychain = keychain,
    downloadManager = downloadManager,
    clock = clock,
    clientProvider = clientProvider,
    coroutineScope = coroutineScope,
), JetBrainsAccountProvider {


    /**
     * Starts from `jbaConfig.fallbackUrls` and is refreshed through `fetchOAuthUrls` in the
     * provider's scope, so endpoints can be read before any fetch completes.
     */
    private val urls by coroutineScope.refreshing(jbaConfig.fallbackUrls) { jbaConfig.fetchOAuthUrls() }

    /**
     * The first stored account is treated as active; `handle` and `tryLoadAccounts` keep the list
     * to at most one account.
     */
    override val activeAccount: StateFlow<JetBrainsAccount?> =
        accounts.mapState { it.firstOrNull() }

    /**
     * The redirect URI is assembled from pieces joined with no separator, and the form is sent
     * URL-encoded with no extra headers.
     */
    override fun createRefreshConfiguration(account: JetBrainsAccount): RefreshConfiguration =
        RefreshConfiguration(
            url = urls.tokenUrl,
            parameters = mapOf(
                "grant_type" to "refresh_token",
                "redirect_uri" to sequenceOf("jetbrains://", "toolbox", "/jba", "/auth")
                    .joinToString(""),
                "client_id" to jbaConfig.oAuthClientId,
            ),
            headers = null,
            contentType = RefreshConfiguration.ContentType.FORM_URL_ENCODED
        )

    override fun updateToken(
        previousToken: JetBrainsAccountSecureToken,
        newToken: OAuth2Token
    ): JetBrainsAccountSecureToken = previousToken.updateFrom(newToken)

    override fun updateAccountTimestamp(
        account: JetBrainsAccount,
        lastRefreshedAt: Instant,
        refreshExpiresIn: Duration?
    ): JetBrainsAccount = account.copy(lastRefreshedAt = lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)


    /**
     * Any claim absent from the refreshed token keeps the account's current value, so a sparse ID
     * token never blanks out the name or emails.
     */
    override suspend fun updateAccountFromToken(
        account: JetBrainsAccount,
        token: JetBrainsAccountSecureToken
    ): JetBrainsAccount {
        val oidcToken = parseOIDCToken(token)
        return account.copy(
            fullName = oidcToken.fullName ?: account.fullName,
            email = oidcToken.email ?: account.email,
            linkedEmails = oidcToken.linkedEmails ?: account.linkedEmails,
        )
    }

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val jbaToken = JetBrainsAccountSecureToken(token)
        val oidcToken = parseOIDCToken(jbaToken)
        // When claims are missing, both the id and the email fall back to `sub`, the full name
        // becomes empty, and linked emails become an empty list.
        val account = JetBrainsAccount(
            id = oidcToken.accountId ?: oidcToken.sub,
            fullName = oidcToken.fullName ?: "",
            jbaLogin = oidcToken.jbaLogin,
            email = oidcToken.email ?: oidcToken.sub,
            linkedEmails = oidcToken.linkedEmails ?: emptyList(),
            lastRefreshedAt = clock.now(),
            refreshExpiresIn = token.refreshExpiresIn
        )
        // Logging out the current account first keeps only one account stored. That logout also
        // clears the IntelliJ user id, which is set again below.
        activeAccount.value?.id?.let { logout(it) }
        add(account, jbaToken, authConfig)
        intellijPreferenceManager.setIntelliJUserId(
            parseOIDCToken(jbaToken).accountUid,
            jbaToken.idToken
        )
        cancelLogin()
    }

    /**
     * Expects Base64 text holding a JSON OAuth2 response. A bad encoding or bad JSON emits
     * `MalformedToken`, cancels the pending login and returns false.
     */
    override suspend fun tryHandleIDEToken(ideToken: String): Boolean {
        val response = try {
            Base64.getDecoder().decode(ideToken).let {
                jsonx.decodeFromString(OAuth2Response.serializer(), String(it, Charsets.UTF_8))
            }
        } catch (e: Exception) {
            Logger.error(e, "Malformed IDE authorization token")
            _authEvent.emit(AuthEvent.MalformedToken(this))
            cancelLogin()
            return false
        }
        // Any exception thrown while handling the decoded response becomes a false result instead
        // of propagating.
        return runCatching { handle(response) }.getOrElse { false }
    }

    override fun initiateLogin(manual: Boolean): String = initiateLogin(
        AuthConfiguration(
            authParams = mapOf(
                "client_id" to jbaConfig.oAuthClientId,
                "response_type" to "code",
                "scope" to listOf(
                    "offline_access",
                    "openid",
                    "r_assets",
                    "r_ide_auth"
                ).joinToString("%20")
            ),
            exchangeParams = mapOf(
                "grant_type" to "authorization_code",
                "client_id" to jbaConfig.oAuthClientId,
            ),
            redirectUri = if (manual) urls.manualRedirectUri else urls.redirectUri,
            authUrl = urls.authUrl,
            tokenUrl = urls.tokenUrl,
            logoutUrl = urls.authUrl,
            manualLogin = manual
        )
    )


    /**
     * Runs the base logout first and then clears the IntelliJ user id, so it is cleared even when
     * other accounts remain.
     */
    override suspend fun logout(id: String) {
        super.logout(id)
        intellijPreferenceManager.removeIntelliJUserId()
    }

    override fun tryCast(account: Account): JetBrainsAccount? = account as? JetBrainsAccount

    /**
     * Picks the account whose id matches the saved active id, or else the first one. For example,
     * with accounts A, B and C and saved id B, B is kept and A and C are scheduled for logout.
     */
    override fun tryLoadAccounts(accounts: List<Account>) {
        val jbaAccounts = accounts.mapNotNull { tryCast(it) }
        val activeAccount =
            jbaAccounts.firstOrNull { it.id == settingsManager.settings.value.jba.active } ?: jbaAccounts.firstOrNull()

        // The JetBrains Account settings are reset to defaults, which also clears the saved active
        // id.
        settingsManager.updateSettings {
            it.copy(jba = JetBrainsAccountSettings())
        }

        // Re-stores the chosen account unchanged through `updateAccount`.
        activeAccount?.let { account -> updateAccount(account.id) { account } }

        val extraAccounts = jbaAccounts.filter { it != activeAccount }

        // `activeAccount` is null only when no JetBrains accounts were loaded, so this runs
        // whenever extras exist.
        if (extraAccounts.isNotEmpty() && activeAccount != null) {
            coroutineScope.launch {
                // Waits ten seconds before removing the extra accounts.
                delay(10_000)
                _authEvent.emit(
                    AuthEvent.ExtraAccountsRemoved(
                        provider = this@JetBrainsAccountProviderImpl,
                        keptAccount = activeAccount
                    )
                )
                // Each logout clears the IntelliJ user id, which is why the kept account's id is
                // written back afterwards.
                extraAccounts.forEach {
                    logout(it.id)
                }

                try {
                    // Requests the kept account's token with `true` and writes its uid and id
                    // token to IntelliJ. Any failure is only logged, so the removals above still
                    // stand.
                    getToken(activeAccount.id, true).let {
                        intellijPreferenceManager.setIntelliJUserId(
                            parseOIDCToken(it).accountUid,
                            it.idToken
                        )
                    }
                } catch (e: Exception) {
                    Logger.warn(e, "Couldn't set IntelliJ preferences")
                }
            }
        }
    }
}
