/*
 * Manages OAuth-backed accounts for one provider: it runs browser or manual logins, stores each
 * account's token as JSON in the keychain, and refreshes tokens before they lapse. A login starts
 * in initiateLogin, which publishes a pending client. The redirect URI reaches handle(uri), which
 * swaps the response for a token and passes it to the subclass handle, which is expected to call
 * add. getToken and refreshIfNeeded share refreshMutex and go through refreshStoreAndGetToken,
 * which posts to the refresh URL, updates the account's timestamps and rewrites the keychain
 * entry. Account changes are published through the accounts StateFlow, and login and logout
 * through authEvent.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.keychain.resetInKeychain
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.accounts.oauth.toOAuthResponse
import com.jetbrains.toolbox.util.getAndUpdateInPlace
import java.net.URI
import kotlin.coroutines.CoroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

internal abstract class AccountProviderImpl<A : Account, SAT : SecureAccountToken> constructor(
    override val id: String,
    override val displayName: String,
    private val urlPrefix: String,
    private val tokenSerializer: KSerializer<SAT>,
    private val keychain: Keychain,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager,
    protected val notifications: Notifications,
    private val statisticsManager: StatisticsManager,
    private val fusAccount: FusEnums.Account,
    protected val timeProvider: TimeProvider,
    private val clientProvider: ClientProvider,
) : AccountProvider<A, SAT> {

    /**
     * SupervisorJob keeps one failing launched child, such as a login timeout or event emission,
     * from cancelling the provider's other coroutines; all of them run on the IO dispatcher.
     */
    final override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    /**
     * Serialises token reads and refreshes across getToken and refreshIfNeeded, so two callers
     * never send the same refresh token at once. Mutex is not reentrant, so nothing called under
     * it may call getToken.
     */
    private val refreshMutex = Mutex()

    /**
     * Holds the client of the login in progress; null means no login is pending, and
     * handle(response) then returns false.
     */
    private val _authClient = MutableStateFlow<OAuth2Client?>(null)

    /**
     * Starts eagerly and republishes the pending client's auth URL, or null when none. mapLatest
     * abandons an older getAuthUrl call if the client changes meanwhile.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override val authState: StateFlow<String?> = _authClient
        .mapLatest { it?.getAuthUrl() }
        .stateIn(this, SharingStarted.Eagerly, null)

    private val _accounts = MutableStateFlow<List<A>>(emptyList())
    override val accounts: StateFlow<List<A>> = _accounts.asStateFlow()

    /**
     * Has no replay or buffer, so an emit with no subscriber is dropped. add and logout emit
     * inside launch so that they never suspend on slow collectors.
     */
    private val _authEvent = MutableSharedFlow<AuthEvent>()
    override val authEvent: SharedFlow<AuthEvent> = _authEvent.asSharedFlow()

    /**
     * Supplies the URL, extra parameters, content type and authorization that fetchRefreshedToken
     * uses for this account.
     */
    protected abstract fun createRefreshConfiguration(account: A): RefreshConfiguration

    /**
     * Builds the token to store after a successful refresh.
     */
    protected abstract fun updateToken(previousToken: SAT, newToken: OAuth2Token): SAT

    /**
     * Returns the account with its refresh time and refresh token lifetime updated.
     */
    protected abstract fun updateAccountTimestamp(
        account: A,
        lastRefreshedAt: Long,
        refreshExpiresIn: Long?
    ): A

    /**
     * Handles the token received for a completed login.
     */
    protected abstract suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration)

    /**
     * The keychain entry is keyed by account id plus providerName(); a missing entry gives null
     * rather than an exception.
     */
    private fun readTokenFromKeychain(accountId: String): SAT? {
        return keychain.fetchFromKeychain(accountId, providerName())
            ?.let { jsonx.decodeFromString(tokenSerializer, it) }
    }

    private fun storeTokenInKeychain(accountId: String, token: SAT) {
        keychain.writeToKeychain(accountId, jsonx.encodeToString(tokenSerializer, token), providerName())
    }

    private fun removeTokenFromKeychain(accountId: String) {
        resetInKeychain(keychain,accountId, providerName())
    }

    /**
     * Must run in a coroutine whose context carries a DownloadSession, such as one from
     * withSession, or the !! on the next line throws.
     */
    private suspend fun fetchRefreshedToken(config: RefreshConfiguration, refreshToken: String): OAuth2Token {
        // Captured before the request, so network latency counts against the new token's lifetime.
        val started = timeProvider.nowInSeconds()
        val authSession = coroutineScope { coroutineContext[DownloadSession]!! }
        // The refresh token is added last, so under Map.plus it replaces any configuration
        // parameter with the same key.
        val parameters = config.getParameters() + mapOf(strings[34] to refreshToken)
        val (result, raw) = try {
            // The JSON branch sends the parameters as a JSON object, and only the form branch
            // passes config.getAuthorization().
            when (config.getContentType()) {
                RefreshConfiguration.ContentType.JSON -> {
                    authSession.post(config.getRefreshUrl(), parameters.toJsonObject())
                }

                RefreshConfiguration.ContentType.FORM_URL_ENCODED -> {
                    authSession.post(config.getRefreshUrl(), parameters, config.getAuthorization())
                }
            }
        } catch (e: Throwable) {
            val message = strings[15] + e.message
            Logger.warn(message, e)
            throw NetworkConnectivityException(message, e)
        }
        val str = String(raw)
        // Only a Downloaded result goes on. Failed and any other result type mean the stored login
        // can't be used, so they raise LoginRequiredException.
        when (result) {
            is DownloadResult.NotConnected -> {
                throw NetworkConnectivityException(
                    strings[2] + config.getRefreshUrl() + strings[48] + result.error
                )
            }
            is DownloadResult.Failed -> {
                throw LoginRequiredException(strings[25] + result.error + strings[48] + str)
            }
            is DownloadResult.Downloaded -> {
                // do nothing, continue processing
            }
            else -> throw LoginRequiredException(strings[45] + result)
        }
        val body = try {
            jsonx.parseToJsonElement(str).jsonObject
        } catch (e: Exception) {
            throw LoginRequiredException(strings[16] + str + strings[0], e)
        }

        // A body with this key is treated as an error response even though the download succeeded.
        if (body.containsKey(strings[21])) {
            throw LoginRequiredException(strings[33] + str)
        }

        try {
            val newToken = jsonx.decodeFromJsonElement(OAuth2Token.serializer(),body)
            // For example, started = 1000 and expiresIn = 3600 give expiresAt = 4600. A missing
            // expiresIn gives expiresAt = started.
            val expiresAt = started + (newToken.expiresIn ?: 0)
            return newToken.copy(expiresAt = expiresAt)
        } catch (e: Exception) {
            throw LoginRequiredException(strings[31] + str + strings[4], e)
        }
    }

    /**
     * Runs under refreshMutex in both of its callers. The account's timestamps are updated before
     * the new token is written to the keychain, and the stored token comes from the subclass's
     * updateToken, not from the raw response.
     */
    private suspend fun refreshStoreAndGetToken(account: A, token: SAT): SAT {
        Logger.debug(strings[12] + displayName + strings[30] + account.id)
        val refreshToken = token.refreshToken
        if (refreshToken.isBlank()) {
            throw LoginRequiredException(strings[23])
        }
        val now = timeProvider.nowInSeconds()
        val refreshConfig = createRefreshConfiguration(account)
        val freshOAuthToken = fetchRefreshedToken(refreshConfig, refreshToken)

        updateAccount(account.id) {
            updateAccountTimestamp(account, now, freshOAuthToken.refreshExpiresIn)
        }

        val newToken = updateToken(token, freshOAuthToken)
        storeTokenInKeychain(account.id, newToken)
        return newToken
    }


    /**
     * Delegates to getAndUpdateInPlace, matching on id. logout passes a lambda that returns null
     * and treats the returned value as the account it logged out.
     */
    protected fun updateAccount(
        id: String,
        update: (A) -> A?
    ): A? {
        return _accounts.getAndUpdateInPlace(update) { it.id == id }
    }

    /**
     * The token is written before the account is published, so a subscriber that sees the account
     * can read its token. An equal existing entry is kept as it is.
     */
    protected fun add(account: A, token: SAT, authConfiguration: AuthConfiguration) {
        storeTokenInKeychain(account.id, token)
        updateAccount(account.id) {
            if (it == account) {
                it
            } else {
                account
            }
        }
        launch {
            _authEvent.emit(AuthEvent.LoggedIn(this@AccountProviderImpl, account, authConfiguration))
        }
    }

    /**
     * Returns false when no login is pending, for example after cancelLogin or once the TTL has
     * passed. The exchange runs in a fresh download session, and every exception is logged and
     * rethrown.
     */
    protected suspend fun handle(response: OAuth2Response): Boolean {
        val client = _authClient.value
        if (client == null) {
            Logger.warn(strings[38] + providerName())
            return false
        }
        return withContext(downloadManager.createSession()) {
            try {
                val token = client.getToken(response)
                this@AccountProviderImpl.handle(token, client.getAuthConfiguration())
                true
            } catch (n: NetworkConnectivityException) {
                Logger.warn(n)
                throw n
            } catch (l: LoginRequiredException) {
                Logger.error(l)
                throw l
            } catch (e: Exception) {
                Logger.error(e)
                throw e
            }
        }
    }

    override suspend fun getToken(id: String): SAT = getToken(id, false)

    /**
     * With allowStale, an expired account or a failed refresh still yields the stored token.
     * Without it, both raise an exception.
     */
    protected suspend fun getToken(
        id: String,
        allowStale: Boolean
    ): SAT = refreshMutex.withLock {
        val account = getAccount(id) ?: throw LoginRequiredException(strings[27] + id)
        try {
            if (account.expired) {
                if (allowStale) {
                    Logger.warn(strings[36] + id + strings[22])
                } else {
                    throw LoginRequiredException(strings[8] + id + strings[51])
                }
            }
            val token = readTokenFromKeychain(account.id) ?: throw LoginRequiredException(strings[55] + id)
            // Refreshes ahead of time when either the account or the token reports that expiry is
            // near.
            if (account.willExpire || token.isExpiredOrAlmostExpired()) {
                try {
                    refreshStoreAndGetToken(account, token)
                } catch (e: Exception) {
                    if (allowStale) {
                        Logger.warn(e, strings[14] + id + strings[3])
                        token
                    } else {
                        throw e
                    }
                }
            } else {
                token
            }
        } catch (l: LoginRequiredException) {
            updateAccount(account.id) {
                updateAccountTimestamp(account, 0L, 0L)
            }
            Logger.error(strings[50] + displayName + strings[20] + account.id + strings[54] + l.message)
            throw l
        } catch (e: Exception) {
            Logger.error(e, strings[13] + displayName + strings[30] + account.id + strings[48] + e.message)
            throw e
        }
    }

    /**
     * Works on a snapshot of the accounts taken before the loop, and locks per account, so
     * getToken calls can run between refreshes.
     */
    override suspend fun refreshIfNeeded() {
        val accountsToRefresh = _accounts.value.filter { it.willExpire }
        accountsToRefresh.forEach {
            Logger.debug(strings[26] + it.id + strings[6])
            try {
                refreshMutex.withLock {
                    // A missing keychain token raises IllegalStateException here. It is only
                    // logged below and does not reset the account.
                    val token: SAT = readTokenFromKeychain(it.id) ?: error(strings[46] + it.id)
                    refreshStoreAndGetToken(it, token)
                }
            } catch (l: LoginRequiredException) {
                Logger.error(l)
                updateAccount(it.id) { _ ->
                    updateAccountTimestamp(it, 0L, 0L)
                }
            } catch (e: Exception) {
                Logger.error(e)
            }
        }
    }

    /**
     * Replaces any pending client, so an older redirect is then exchanged by the new client. The
     * URL is returned for manual mode, where no browser is opened.
     */
    protected fun initiateLogin(authConfiguration: AuthConfiguration): String {
        val client = clientProvider.createClient(authConfiguration)
        _authClient.value = client
        val url = client.getAuthUrl()
        if (!authConfiguration.manual) {
            osIntegrationManager.openUrl(url)
        }
        launch {
            // treat the client as abandoned after the timeout
            delay(LOGIN_ATTEMPT_TTL)
            // compareAndSet clears the client only if it is still this one, so a newer login
            // started within the 15 minutes keeps its client.
            _authClient.compareAndSet(client, null)
        }
        return url
    }

    open fun cancelLogin() {
        _authClient.value = null
    }

    /**
     * Deletes the keychain entry even when no account with this id was listed. LoggedOut is
     * emitted only for an account that was actually removed.
     */
    open suspend fun logout(id: String) {
        val account = updateAccount(id) { null }
        removeTokenFromKeychain(id)
        launch {
            if(account != null) {
                _authEvent.emit(AuthEvent.LoggedOut(this@AccountProviderImpl, account))
            }
        }
    }

    /**
     * Accepts a URI only when its host equals a table entry and its path starts with urlPrefix.
     */
    override fun canHandle(uri: URI) = uri.host == strings[41] && uri.path.startsWith("$urlPrefix")

    override suspend fun handle(uri: URI) {
        val response = uri.toOAuthResponse()
        // The login counter is logged only when a token was handled. Exceptions from handle
        // propagate and skip it.
        if (handle(response)) {
            statisticsManager.logger.log(Fus.Counters.Account.login, fusAccount, FusEnums.LoginMethod.URL)
        }
    }

    /**
     * Gives the block a fresh download session, which fetchRefreshedToken needs in its context,
     * and runs it in the provider's scope.
     */
    open fun launchWithSession(block: suspend CoroutineScope.() -> Unit): Job {
        return launch(downloadManager.createSession(), block = block)
    }

    open suspend fun <T> withSession(block: suspend CoroutineScope.() -> T): T {
        return withContext(downloadManager.createSession(), block)
    }

    /**
     * Returns null for accounts that belong to another provider type; tryLoadAccounts then skips
     * them.
     */
    protected abstract fun tryCast(account: Account): A?
    override fun tryLoadAccounts(accounts: List<Account>) {
        // Each account that passes the cast replaces any listed account with the same id. No token
        // is read or stored here.
        accounts
            .mapNotNull { tryCast(it) }
            .forEach { account ->
                updateAccount(account.id) { _ ->
                    account
                }
            }
    }

    companion object {
        // Message table, decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        /**
         * How long a pending login client stays valid before initiateLogin's timer clears it.
         */
        private val LOGIN_ATTEMPT_TTL = 15.toDuration(DurationUnit.MINUTES)

        private fun decodeStrings(): Array<String> {
            val decoded = ArrayList<String>(56)
            decodeBlock("", 28, 113, decoded)
            decodeBlock("", 2, 46, decoded)
            return decoded.toTypedArray()
        }

        // Each entry after the first is preceded by a char holding its length
        private fun decodeBlock(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var index = 0
            while (true) {
                into += decode(key, data.substring(index, index + length))
                index += length
                if (index >= data.length) {
                    return
                }
                length = data[index].code
                index++
            }
        }

        private fun decode(key: Int, text: String): String {
            // Each char is XORed with the block key combined with masks[i % 7], so the mask
            // pattern repeats every seven chars. A one-char entry gets an extra XOR with 0x19
            // first. Results are interned.
            val masks = intArrayOf(85, 39, 30, 1, 3, 85, 25)
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
