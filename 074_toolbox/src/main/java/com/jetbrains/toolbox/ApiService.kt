/*
 * Manages stored account credentials and keeps the active account's tokens usable for
 * authenticated HTTP calls. Accounts are held as a map from account id to AccessToken2, serialized
 * as JSON in the SettingsManager keychain and mirrored through updateAccounts, while the active id
 * lives in settings. Login paths obtain or select tokens, storeUsername writes the fetched
 * username to configPath, and reloadAccountState fetches profile JSON and signals accountsFlow
 * only when it changed. getValidAccount is the shared gate: it returns cached tokens or refreshes
 * them through the loader from tokenSource and writes the updated map back. All text constants
 * come from a table built once in the companion initializer.
 */
package com.jetbrains.toolbox

import c.a.CY
import c.a.DG
import c.a.DT
import c.a.aQ
import c.b.e.JsonObject
import c.b.e.jsonObject
import com.jetbrains.toolbox.model.AccessToken
import com.jetbrains.toolbox.model.AccessToken2
import com.jetbrains.toolbox.model.Account
import java.util.Base64
import org.tinylog.kotlin.Logger

/** Handles account authentication: token acquisition, caching, and API calls. */
class ApiService(
    private val taskManager: TaskManager,
    private val settingsManager: SettingsManager,
    private val configPath: String = strings[0],
) {
    /**
     * Every use below obtains the AccountInfoLoader, built from the task manager and getApiBase(),
     * through tokenSource.c().
     */
    private val tokenSource = CY.a(DT.a, DG.c(), aQ.LAZY) { AccountInfoLoader(taskManager, getApiBase()) }

    /**
     * Last profile JSON seen by reloadAccountState, compared by equality so accountsFlow fires
     * only on a real change; clearAccounts resets it.
     */
    private var lastAccountState: JsonObject = JsonHelpers.emptyObject()

    /**
     * Login outcomes as a success flag paired with a localized message, published only by
     * handleProtocolLogin.
     */
    private val statusFlow = ScopeHelper<Pair<Boolean, String>>()
    private val pendingFlow = ScopeHelper<Unit>()
    /**
     * Payload-free change signal, fired by reloadAccountState and clearAccounts.
     */
    private val accountsFlow = ScopeHelper<Unit>()

    /** Passes the authorization URL to the OS integration. */
    suspend fun notifyOsIntegration(osIntegrationManager: ToolboxIntegration) {
        // Any failure getting the loader or opening the URL is only logged, so callers never see
        // an exception.
        try {
            val accountInfoLoader = tokenSource.c()
            osIntegrationManager.openUrl(accountInfoLoader.buildAuthorizationUrl())
        } catch (e: Throwable) {
            Logger.d(e)
        }
    }

    /** Removes all stored credentials and caches. */
    suspend fun clearAccounts() {
        // The username file goes first, then the keychain entry, the account map and the active id
        // are emptied.
        FileStore.delete(configPath)
        val taskOptions = settingsManager.getKeychain()
        taskOptions.write(strings[7], JsonHelpers.emptyObject())
        settingsManager.updateAccounts(LinkedHashMap())
        settingsManager.updateSettings { it.withActiveAccount("") }
        // Subscribers are notified only when there was state to clear, so a repeated clear emits
        // nothing.
        if (lastAccountState.isEmpty()) return
        lastAccountState = JsonHelpers.emptyObject()
        accountsFlow.dispatchUnit()
    }

    /** Switches to [account] and validates it; restores the previous account if anything fails. */
    suspend fun logoutAccount(account: String) {
        // Kept so the catch block can restore it if validation, the username fetch or the reload
        // fails.
        val originalEndpoint: String = settingsManager.currentSettings().accountSettings().activeAccount()
        // Must be set before reloadAccountState, which reads the active account from settings.
        settingsManager.updateSettings { it.withActiveAccount(account) }
        val client = ProxyFetcher(settingsManager)
        try {
            val credentials = getValidAccount(client, account)
            storeUsername(client, credentials.tokens)
            reloadAccountState()
        } catch (e: Throwable) {
            // The exception is not rethrown; the only trace of failure is the restored active
            // account.
            settingsManager.updateSettings { it.withActiveAccount(originalEndpoint) }
        }
    }

    /** Completes login from a protocol URL: exchanges it for tokens, persists credentials, and reports the result. */
    suspend fun handleProtocolLogin(protocolUrl: String) {
        val client = ProxyFetcher(settingsManager)
        try {
            val loader = tokenSource.c()
            // The protocol URL is exchanged for tokens, which are then used to fetch the Account
            // for the new entry.
            val token = loader.handleRedirect(client, protocolUrl)
            val account = fetchAccountInfo(client, token)
            // With no stored map the first login creates one; an entry with the same accountId is
            // replaced.
            val accounts = loadAccounts() ?: LinkedHashMap<String, AccessToken2>()
            val credentials = AccessToken2(account, token)
            accounts[credentials.accountId] = credentials
            val settingsState = settingsManager.getKeychain()
            settingsState.write(strings[7], QProxy.toJsonObject(accounts))
            settingsManager.updateAccounts(accounts)
            storeUsername(client, token)
            // Set before reloadAccountState because that method validates whichever account is
            // active.
            settingsManager.updateSettings { it.withActiveAccount(credentials.accountId) }
            reloadAccountState()
            statusFlow.dispatch(true to i18n.tr(strings[13], credentials.userName, credentials.accountId))
        } catch (e: LoginAbortedException) {
            Logger.c(e, strings[35])
            statusFlow.dispatch(false to i18n.tr(strings[2]))
        } catch (e: Throwable) {
            val message = e.message ?: strings[38]
            Logger.error(e, message)
            statusFlow.dispatch(false to i18n.tr(strings[14]))
            // fail never returns normally; getValidAccount's elvis branches compile only because
            // its result type is Nothing.
            ErrorReporter.fail(message)
        }
    }

    /** Refreshes account data and notifies subscribers of any change. */
    suspend fun reloadAccountState() {
        val client = ProxyFetcher(settingsManager)
        val accountId: String = settingsManager.currentSettings().accountSettings().activeAccount()
        // Throws through getValidAccount when no usable token exists; a refresh here also rewrites
        // the stored accounts.
        val token = getValidAccount(client, accountId)
        val newState = fetchProfileJson(client, token.tokens)

        // Structural JsonObject equality, so a profile with identical content causes no
        // notification.
        if (lastAccountState == newState) return
        lastAccountState = newState
        accountsFlow.dispatchUnit()
    }

    /** Writes the current account map back to storage via [SettingsManager]. */
    fun persistAccounts() {
        // A missing map pushes nothing, while an empty one is still pushed.
        val accounts = loadAccounts() ?: return
        settingsManager.updateAccounts(accounts)
    }

    fun getStatusFlow(): Subscribable<Pair<Boolean, String>> = statusFlow.getSubscriptions()

    fun getAccountsFlow(): Subscribable<Unit> = accountsFlow.getSubscriptions()

    /** Formats [tokens] as the authorization header value: the token type, a space, then the access token. */
    private fun buildAuthHeader(tokens: AccessToken): String =
        "${tokens.tokenType} ${tokens.accessToken}"

    /** Returns the [AccessToken2] for [account], refreshing if expired or [forceRenew] is true. */
    suspend fun getValidAccount(session: ProxyFetcher, account: String, forceRenew: Boolean = false): AccessToken2 {
        // Checks run in order: empty id, missing map, empty map, unknown id; each ends in fail and
        // stops the method.
        if (account.isEmpty()) {
            ErrorReporter.fail(strings[19])
        }

        val allAccounts = loadAccounts() ?: run {
            ErrorReporter.fail(strings[37])
        }
        if (allAccounts.isEmpty()) {
            ErrorReporter.fail(strings[27])
        }

        val entry = allAccounts[account] ?: run {
            ErrorReporter.fail(strings[26] + account + strings[24])
        }

        val accountInfo = entry.tokens
        // Unexpired tokens are returned without any network call unless forceRenew is set.
        if (!entry.isExpired() && !forceRenew) {
            return entry
        }

        Logger.b(strings[9] + account + strings[29])

        // Renewal needs a refresh token, so an expired entry without one cannot be recovered.
        if (accountInfo.refreshToken == null) {
            ErrorReporter.fail(strings[15])
        }

        try {
            val accountInfoLoader = tokenSource.c()
            val newToken = accountInfoLoader.refreshTokens(session, accountInfo.refreshToken)
            // copy keeps the account data and swaps only the tokens; the map is changed in place
            // and persisted before the expiry check, so even an already expired result is stored.
            val newCache = entry.copy(tokens = newToken)
            allAccounts[account] = newCache

            val settingsState = settingsManager.getKeychain()
            settingsState.write(strings[7], QProxy.toJsonObject(allAccounts))
            settingsManager.updateAccounts(allAccounts)

            // This fail sits inside the try, so whatever it throws is caught below and reported
            // again with the prefixed message and the original exception.
            if (newCache.isExpired()) {
                ErrorReporter.fail(strings[48] + newToken.expiration + strings[22])
            }

            return newCache
        } catch (e: Throwable) {
            ErrorReporter.fail(strings[1] + (e.message ?: ""), e)
        }
    }

    /** Reads the serialized accounts map from the keychain. */
    private fun loadAccounts(): MutableMap<String, AccessToken2>? {
        val taskOptions = settingsManager.getKeychain()
        // Null means the key is absent; an empty string gives an empty mutable map, which
        // getValidAccount treats as its own error.
        val jsonString = taskOptions.read(strings[21]) ?: return null
        if (jsonString.isEmpty()) {
            return LinkedHashMap<String, AccessToken2>()
        }

        val json = JsonHelpers.getJson()
        val root = json.parseToJsonElement(jsonString).jsonObject
        val entries = ArrayList<Pair<String, AccessToken2>>(root.size)

        // Each top-level property becomes one entry, its value decoded as AccessToken2 and its
        // name used as the account id.
        for (key in root.entries) {
            val credentials = JsonHelpers.getJson().decodeFromJsonElement(
                AccessToken2.serializer(),
                key.value
            )
            entries.add(key.key to credentials)
        }

        // toMap keeps the list order, and the mutable copy lets callers add or replace entries.
        return entries.toMap().toMutableMap()
    }

    private fun getDefaultEndpoint(): String = strings[3]

    /** Fetches the profile JSON. */
    internal suspend fun fetchProfileJson(session: ProxyFetcher, tokens: AccessToken): JsonObject {
        // The hidden task is completed right after the fetch and before the status check, so an
        // HTTP error still closes it.
        val task = taskManager.startTask(strings[30], FetchMode.HIDDEN)
        val profileUrl = getDefaultEndpoint() + strings[28]
        val authHeader = buildAuthHeader(tokens)
        val resp = session.fetch(profileUrl, null, -1L, task, authHeader)
        val result = resp.first
        val response = resp.second
        task.complete()

        if (result is FetchResult.Error) {
            ErrorReporter.fail(strings[42] + result.status)
        }

        return ResponseJson.parse(response, strings[6])
    }

    /** Fetches the account info for [tokens]. */
    internal suspend fun fetchAccountInfo(session: ProxyFetcher, tokens: AccessToken): Account {
        val task = taskManager.startTask(strings[36], FetchMode.HIDDEN)
        val accountInfoLoader = tokenSource.c()
        // This endpoint is built from the loader's server URL, not from getDefaultEndpoint like
        // the other profile calls.
        val endpoint = accountInfoLoader.serverUrl() + strings[44]
        val authHeader = buildAuthHeader(tokens)
        val resp = session.fetch(endpoint, null, -1L, task, authHeader)
        val result = resp.first
        val response = resp.second
        task.complete()

        if (result is FetchResult.Error) {
            ErrorReporter.fail(strings[49] + result.status)
        }

        // Kotlin's String(ByteArray) decodes the body as UTF-8 before JSON decoding.
        return JsonHelpers.getJson().decodeFromString(
            Account.serializer(),
            String(response)
        )
    }

    /** Fetches the username. Throws with details on HTTP errors or unexpected responses. */
    internal suspend fun fetchUsername(client: ProxyFetcher, token: AccessToken): String {
        val task = taskManager.startTask(strings[33], FetchMode.HIDDEN)
        val usernameUrl = getDefaultEndpoint() + strings[20]
        val authHeader = buildAuthHeader(token)
        val resp = client.fetch(usernameUrl, null, -1L, task, authHeader)
        val result = resp.first
        val response = resp.second
        task.complete()
        if (result is FetchResult.Error) {
            // The failure message carries both the status and the raw body.
            ErrorReporter.fail(strings[47] + result.status + strings[18] + String(response))
        }

        val record = ResponseJson.parse(response, strings[5])

        // One field must equal an expected constant, otherwise the whole body is reported; only
        // then is another field returned.
        if (JsonHelpers.getStringOrDefault(record[strings[45]]) != strings[16]) {
            ErrorReporter.fail(strings[32] + String(response))
        }

        return JsonHelpers.getStringOrDefault(record[strings[31]])
    }

    /** Fetches the username and persists it to storage via [FileStore]. */
    internal suspend fun storeUsername(session: ProxyFetcher, tokens: AccessToken) {
        val username = fetchUsername(session, tokens)
        // Overwrites the file at configPath, the same path clearAccounts deletes.
        FileStore.write(configPath, username)
    }

    /** Downloads a small payload and converts it with [encode]; falls back to a default value on any failure. */
    internal suspend fun fetchRawToken(): String {
        val client = ProxyFetcher(settingsManager)
        val task = taskManager.startTask(strings[34], FetchMode.HIDDEN)
        val tokenUrl = strings[46]
        // Passed where the other fetches pass -1L.
        val maxBytes = 10240L

        val resp = client.fetch(tokenUrl, null, maxBytes, task)
        val result = resp.first
        val rawBytes = resp.second
        task.complete()

        // An HTTP error skips encoding and goes straight to the fallback; an encoding exception is
        // logged and also falls through.
        if (result !is FetchResult.Error) {
            try {
                val base64 = encode(rawBytes)
                Logger.info(strings[23] + base64 + strings[17])
                return base64
            } catch (e: Throwable) {
                Logger.c(e, e.message ?: strings[40])
            }
        }

        Logger.b(strings[43])
        // Fixed fallback value from the string table.
        return strings[25]
    }

    private fun getApiBase(): String = strings[4]

    companion object {
        private val strings: Array<String>

        /** Encodes [bytes] as Base64. */
        fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        /**
         * A one-character string has its only char XORed with 0x72; longer strings come back
         * unchanged as a char array.
         */
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x72).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven positions and is combined with key; with key 55,
                // index 2 uses 55 xor 119, which is 64.
                val mask = when (index % 7) {
                    0 -> 2
                    1 -> 43
                    2 -> 119
                    3 -> 4
                    4 -> 63
                    5 -> 4
                    else -> 114
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }

            // Interned so equal decoded strings share one instance.
            return String(chars).intern()
        }

        // Decodes the string table from two length-prefixed data blocks.
        init {
            // Fifty slots that the loop fills in order through count.
            val decoded = arrayOfNulls<String>(50)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 6
            var position = -1

            // The first chunk is six chars long; each later length is the char code at the current
            // position, which is then skipped before reading.
            outer@ while (true) {
                var key = 55
                position++
                var chunk = data.substring(position, position + chunkLength)
                var secondPart = false

                while (true) {
                    val value = decryptString(key, toXorChars(chunk))
                    decoded[count++] = value
                    position += chunkLength
                    if (secondPart) {
                        if (position >= dataLength) {
                            break@outer
                        }
                        chunkLength = data[position].code
                    } else {
                        // When the first block is used up, data switches to the second block, read
                        // with chunk length 55 and key 12.
                        if (position < dataLength) {
                            chunkLength = data[position].code
                            continue@outer
                        }
                        data = ""
                        dataLength = data.length
                        chunkLength = 55
                        position = -1
                    }
                    key = 12
                    position++
                    chunk = data.substring(position, position + chunkLength)
                    secondPart = true
                }
            }

            // Published as a non-null array for lookups by fixed index throughout the class.
            strings = decoded as Array<String>
        }
    }
}
