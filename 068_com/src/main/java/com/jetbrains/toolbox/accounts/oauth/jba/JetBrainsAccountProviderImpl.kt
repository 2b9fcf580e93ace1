/*
 * Implements the JetBrains Account provider on top of the generic AccountProviderImpl, adding how
 * accounts are built, refreshed, switched and shown as active. initiateLogin builds an
 * AuthConfiguration from the current urls; the token that comes back reaches handle (or
 * tryHandleIDEToken for a Base64 token), which parses the OIDC token into a JetBrainsAccount,
 * stores it through add and makes it active. Which account is active lives in the settings flow,
 * and activeAccount joins it with the base accounts list. setActiveAccount also copies the user id
 * into IntelliJ preferences, and logout falls back to the first remaining account.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.RefreshingValue
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.getActiveAccountId
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.JetBrainsAccountSettings
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.StatisticsManager

import java.util.Base64

import kotlin.text.Charsets

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

import org.tinylog.kotlin.Logger

class JetBrainsAccountProviderImpl(
    private val settingsManager: SettingsManager,
    private val intellijPreferenceManager: IntellijPreferenceManager,
    private val notifications: Notifications,
    private val statisticsManager: StatisticsManager,
    clientProvider: ClientProvider,
    keychain: Keychain,
    downloadManager: DownloadManager,
    osIntegrationManager: OSIntegrationManager,
    progressManager: ProgressManager,
    private val timeProvider: TimeProvider,
    private val jbaConfig: JetBrainsAccountConfig = JetBrainsAccountConfig(progressManager, settingsManager, downloadManager),
) :
    AccountProviderImpl<JetBrainsAccount, JetBrainsAccountSecureToken>(
        strings[45],
        strings[40],
        strings[15],
        JetBrainsAccountSecureToken.serializer(),
        keychain,
        downloadManager,
        osIntegrationManager,
        notifications,
        statisticsManager,
        FusEnums.Account.JBA,
        timeProvider,
        clientProvider
    ),
    JetBrainsAccountProvider {
    /**
     * Delegated through RefreshingValue, given jbaConfig.fallbackUrls as the starting value and a
     * block that calls fetchOAuthUrls; every read of urls below goes through this delegate.
     */
    private val urls: JBAAuthUrls by with(RefreshingValue) {
        this@JetBrainsAccountProviderImpl.refreshing(jbaConfig.fallbackUrls) {
            jbaConfig.fetchOAuthUrls()
        }
    }

    /**
     * Recomputed whenever settings or accounts emit; yields null when the stored active id matches
     * no account, for example after that account is removed. Eagerly keeps it current without
     * collectors, starting at null.
     */
    override val activeAccount: StateFlow<JetBrainsAccount?> =
        combine(settingsManager.getSettings(), accounts) { settings, accounts ->
            accounts.firstOrNull { it.id == settings.getActiveAccountId() }
        }.stateIn(this, SharingStarted.Eagerly, null)

    init {
        // Only when getHandlers returns null are the markers set to four nulls; initiateLogin
        // reads these markers later.
        if (ApplicationHandler.getHandlers() == null) {
            JetBrainsAccountConfig.setMarkers(arrayOfNulls<String>(4))
        }
    }

    /**
     * Builds a form-url-encoded refresh request against the tokenUrl read at call time; the
     * parameters come from the string table plus the configured client id, and the third argument
     * is null.
     */
    override fun createRefreshConfiguration(account: JetBrainsAccount): RefreshConfiguration =
        RefreshConfiguration(
            urls.tokenUrl,
            mapOf(
                strings[8] to strings[35],
                strings[13] to sequenceOf(strings[33], strings[36], strings[9], strings[12]).joinToString(""),
                strings[1] to jbaConfig.oAuthClientId
            ),
            null,
            RefreshConfiguration.ContentType.FORM_URL_ENCODED,
        )

    /**
     * Merging the new OAuth2 fields into the stored token is left to updateFrom.
     */
    override fun updateToken(
        previousToken: JetBrainsAccountSecureToken,
        newToken: OAuth2Token,
    ): JetBrainsAccountSecureToken = previousToken.updateFrom(newToken)

    /**
     * Only the two refresh timestamps change; every other account field is carried over by copy.
     */
    override fun updateAccountTimestamp(
        account: JetBrainsAccount,
        lastRefreshedAt: Long,
        refreshExpiresIn: Long?,
    ): JetBrainsAccount =
        account.copy(lastRefreshedAt = lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)

    /**
     * add runs before setActiveAccount so that, when settings change, activeAccount can already
     * find the id in the accounts list. cancelLogin runs last to end the pending login.
     */
    override suspend fun handle(
        token: OAuth2Token,
        authConfig: AuthConfiguration,
    ) {
        val secureToken = JetBrainsAccountSecureToken(token)
        val parsedToken = parseOIDCToken(secureToken)
        // Missing claims fall back to sub: a token with accountId and email both null but sub
        // "abc" gives id "abc" and email "abc", and a missing fullName becomes "".
        val account = JetBrainsAccount(
            parsedToken.accountId ?: parsedToken.sub,
            parsedToken.fullName ?: "",
            "",
            parsedToken.jbaLogin,
            parsedToken.email ?: parsedToken.sub,
            lastRefreshedAt = timeProvider.nowInSeconds(),
            refreshExpiresIn = token.refreshExpiresIn,
        )

        add(
            account,
            secureToken,
            authConfig
        )

        setActiveAccount(account.id, secureToken)

        cancelLogin()
    }

    /**
     * An unknown id returns silently. If getToken or setActiveAccount throws, only a warning is
     * logged and the stored active account is left unchanged.
     */
    suspend fun switchAccount(accountId: String) {
        getAccount(accountId) ?: return
        try {
            val token = getToken(accountId, true)
            setActiveAccount(accountId, token)
        } catch (e: Throwable) {
            Logger.warn(strings[44] + e.message)
        }
    }

    /**
     * The IDE token is Base64 of UTF-8 JSON for an OAuth2Response. Bad Base64 or JSON logs an
     * error, shows a translated message, cancels the login and returns false.
     */
    suspend fun tryHandleIDEToken(ideToken: String): Boolean {
        val token: OAuth2Response = try {
            jsonx.decodeFromString(
                OAuth2Response.serializer(),
                String(Base64.getDecoder().decode(ideToken), Charsets.UTF_8)
            )
        } catch (e: Exception) {
            Logger.error(strings[30], e)
            notifications.showErrorMessage(
                i18n.tr(strings[29])
            )
            cancelLogin()
            return false
        }
        try {
            // This single-argument handle returns a Boolean; the login counter is logged only on
            // true, and any throwable becomes false with no message to the user.
            val result = handle(token)
            if (result) statisticsManager.logger.log(
                Fus.Counters.Account.login,
                FusEnums.Account.JBA,
                FusEnums.LoginMethod.TOKEN
            )
            return result
        } catch (e: Throwable) {
            return false
        }
    }

    fun initiateLogin(manual: Boolean): String {
        // The markers are read before the login starts; if non-null, the handlers are replaced by
        // four nulls once the URL has been built.
        val markers = JetBrainsAccountConfig.getMarkers()
        // A manual login uses the manual redirect URI and also sets extractCodeFromRedirectUrl, so
        // both choices follow the same flag.
        val redirectUri = if (manual) urls.manualRedirectUri else urls.redirectUri

        // authUrl is used both for authentication and for grant; the scope value is the four table
        // entries joined with strings[31].
        val loginUrl = initiateLogin(
            AuthConfiguration(
                authenticationUrl = urls.authUrl,
                tokenUrl = urls.tokenUrl,
                grantAuthUrl = urls.authUrl,
                authParams = mapOf(
                    strings[19] to jbaConfig.oAuthClientId,
                    strings[23] to strings[2],
                    strings[5] to sequenceOf(
                        strings[24],
                        strings[0],
                        strings[41],
                        strings[20],
                    ).toList().joinToString(strings[31])
                ),
                tokenParams = mapOf(
                    strings[42] to strings[25],
                    strings[19] to jbaConfig.oAuthClientId,
                ),
                redirectUri = redirectUri,
                extractCodeFromRedirectUrl = manual,
            )
        )
        if (markers != null) {
            ApplicationHandler.setHandlers(arrayOfNulls<ApplicationHandler>(4))
        }
        return loginUrl
    }

    /**
     * The base logout removes the account first, so firstOrNull sees only the remaining ones. The
     * IntelliJ user id is always cleared; when no account remains, settings keep the old id, which
     * now matches nothing, so activeAccount becomes null.
     */
    override suspend fun logout(id: String) {
        super.logout(id)
        withSession {
            val newAccount = accounts.value.firstOrNull()
            intellijPreferenceManager.removeIntelliJUserId()
            if (newAccount != null) {
                this@JetBrainsAccountProviderImpl.switchAccount(newAccount.id)
            }
        }
    }

    private fun setActiveAccount(
        jbaUserId: String,
        newToken: JetBrainsAccountSecureToken,
    ) {
        // The whole jetbrainsAccountSettings object is replaced by one built from activeAccount
        // alone, so any other field takes its constructor default.
        settingsManager.getSettings().update {
            it.copy(
                jetbrainsAccountSettings = JetBrainsAccountSettings(
                    activeAccount = jbaUserId
                )
            )
        }

        // The token is parsed again here to get accountUid, and its raw idToken is stored next to
        // it.
        intellijPreferenceManager.setIntelliJUserId(
            uuid = parseOIDCToken(newToken).accountUid,
            userIdTokenString = newToken.idToken
        )
    }

    /**
     * Returns null for any Account that is not a JetBrainsAccount.
     */
    override fun tryCast(account: Account): JetBrainsAccount? = account as? JetBrainsAccount

    companion object {
        // Lookup table of the encoded string constants used by this class
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // count runs on across both blocks, filling the 46 slots in order.
            val table = arrayOfNulls<String>(46)
            var count = 0
            // In each block the first entry has a fixed length, every later entry is prefixed by its length
            for ((encoded, firstLength, key) in listOf(Triple("", 6, 45), Triple("", 26, 62))) {
                var length = firstLength
                var position = -1
                while (true) {
                    // position starts at -1 so the first entry begins at 0; later entries begin
                    // one past their length character. With firstLength 6, chars 0..5 are read,
                    // position becomes 6, the length is read at 6, and the next entry starts at 7.
                    position++
                    table[count++] = decode(key, toChars(encoded.substring(position, position + length)))
                    position += length
                    if (position >= encoded.length) break
                    length = encoded[position].code
                }
            }
            // The unchecked cast relies on every one of the 46 slots having been filled.
            return table as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only a one-character entry gets its character XORed with 0x41 before decode; longer
            // entries pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x41).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles through seven values by index and is XORed with the block key;
                // index 8 gives 8 % 7 = 1, so that character is XORed with key xor 86.
                val mask = when (index % 7) {
                    0 -> 36
                    1 -> 86
                    2 -> 35
                    3 -> 45
                    4 -> 111
                    5 -> 68
                    else -> 65
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
