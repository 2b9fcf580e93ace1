/*
 * Manages signed-in accounts: login exchanges a protocol URL for OAuth tokens through a lazily
 * created OAuthClient, fetches the user profile, stores an AccountRecord map in the settings
 * keychain and makes it the active account. getAccount is the shared lookup for the request paths;
 * it reads the stored map, renews expired tokens with the refresh token and writes the renewed map
 * back. refreshAccounts and clearAccounts keep cachedAccounts in step with the server response and
 * fire updateSignal only when it changes, while login outcomes are emitted on loginResults. Each
 * network call runs as a hidden task that is finished before its result is checked.
 */
package com.jetbrains.toolbox

import c.a.Cx
import com.jetbrains.toolbox.account.AccountRecord
import com.jetbrains.toolbox.account.OAuthTokens
import com.jetbrains.toolbox.account.UserProfile
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

internal open class DownloadHandler(
    private val taskManager: TaskManager,
    private val settings: SettingsManager,
    private val dataDir: String = strings[43]
) {
    /**
     * The client is built on the first await, not at construction, so creating the handler does no
     * network work; later awaits reuse the same instance.
     */
    private val oauthClient: Deferred<OAuthClient> = GlobalScope.async(
        Cx.c(),
        CoroutineStart.LAZY
    ) {
        OAuthClient(taskManager, authBaseUrl())
    }
    /**
     * Last account info JSON from the server; it is compared by value so listeners hear only real
     * changes.
     */
    private var cachedAccounts: JsonObject = emptyJsonObject()
    private val loginResults: EventSource<Pair<Boolean, String>> = EventSource()
    private val refreshSignal: EventSource<Unit> = EventSource()
    private val updateSignal: EventSource<Unit> = EventSource()

    /**
     * Failures while building the client or registering are only logged at debug level, so this
     * never throws to the caller.
     */
    suspend fun notifyOsIntegration(osIntegrationManager: OsIntegrationManager) {
        try {
            osIntegrationManager.register(oauthClient.await().registration)
        } catch (t: Throwable) {
            Logger.d(t)
        }
    }

    /**
     * Wipes the local account data directory, the stored account map and the active account; the
     * change event fires only if the cached info was non-empty, so clearing twice notifies once.
     */
    suspend fun clearAccounts() {
        deleteAccountData(dataDir)
        settings.keychain.write(strings[5], emptyJsonObject())
        settings.setAccounts(LinkedHashMap<String, AccountRecord>())
        settings.update { it.withoutActiveAccount() }
        if (cachedAccounts.isNotEmpty()) {
            cachedAccounts = emptyJsonObject()
            updateSignal.fire()
        }
    }

    /**
     * Makes the given account active, resolves it (renewing its tokens if expired), saves its user
     * id and reloads account info; any failure restores the previously active account, so settings
     * are not left pointing at an account that could not be loaded.
     */
    suspend fun logout(account: String) {
        val previousAccount: String = settings.current.login.activeAccount
        settings.update { it.withActiveAccount(account) }
        val session = HttpDownloader(settings)
        try {
            val record = getAccount(session, account)
            updateToken(session, record.tokens)
            refreshAccounts()
        } catch (t: Throwable) {
            // Go back to the account that was active before
            settings.update { it.withActiveAccount(previousAccount) }
        }
    }

    /**
     * Order matters: the map is saved and updateToken runs before the account becomes active, so
     * refreshAccounts, which reads the active account, finds the new record; authorization errors
     * and other failures emit different messages, and other failures are also passed to authError.
     */
    suspend fun login(protocolUrl: String) {
        val session = HttpDownloader(settings)
        try {
            val tokens = oauthClient.await().requestTokens(session, protocolUrl)
            val profile: UserProfile = fetchCredentials(session, tokens)
            // With no stored map a fresh one is started; an existing entry with the same id is
            // replaced, so logging in twice keeps one record.
            val accounts = readAccounts() ?: LinkedHashMap()
            val record = AccountRecord(profile, tokens)
            accounts[record.id] = record
            settings.keychain.write(strings[29], accountsToJson(accounts))
            settings.setAccounts(accounts)
            updateToken(session, tokens)
            settings.update { it.withActiveAccount(record.id) }
            refreshAccounts()
            loginResults.emit(true to i18n.tr(strings[34], record.displayName, record.id))
        } catch (e: AuthorizationException) {
            Logger.c(e, strings[40])
            loginResults.emit(false to i18n.tr(strings[35]))
        } catch (t: Throwable) {
            val message = t.message ?: strings[49]
            Logger.error(t, message)
            loginResults.emit(false to i18n.tr(strings[38]))
            authError(message)
        }
    }

    /**
     * Throws through getAccount when no usable active account exists.
     */
    suspend fun refreshAccounts() {
        val session = HttpDownloader(settings)
        val string: String = settings.current.login.activeAccount
        val record = getAccount(session, string)
        val userData: JsonObject = fetchAccountInfo(session, record.tokens)
        if (cachedAccounts != userData) {
            cachedAccounts = userData
            updateSignal.fire()
        }
    }

    /**
     * Loads the stored map into settings without network access; when nothing is stored, settings
     * keep what they had.
     */
    fun restoreAccounts() {
        val accounts = readAccounts()
        if (accounts != null) {
            settings.setAccounts(accounts)
        }
    }

    fun loginEvents(): EventStream<Pair<Boolean, String>> = loginResults.stream()

    fun accountChanges(): EventStream<Unit> = updateSignal.stream()

    /**
     * Authorization header value, e.g. token type "Bearer" and access token "abc" give "Bearer
     * abc".
     */
    private fun formatToken(tokens: OAuthTokens): String {
        return "${tokens.tokenType} ${tokens.accessToken}"
    }

    /**
     * Checks in order an empty account name, no stored map, an empty map and an unknown account,
     * each raising authError; a record is returned unchanged unless it is expired or forceRenew is
     * set.
     */
    suspend fun getAccount(
        session: HttpDownloader,
        account: String,
        forceRenew: Boolean = false,
    ): AccountRecord {
        if (account.isEmpty()) {
            authError(strings[37])
        }

        val accounts = readAccounts() ?: authError(strings[31])

        if (accounts.isEmpty()) {
            authError(strings[36])
        }

        val record = accounts[account] ?: authError("${strings[48]}$account${strings[6]}")

        val tokens: OAuthTokens = record.tokens

        if (!record.isExpired && !forceRenew) {
            return record
        }
        Logger.b("${strings[28]}$account${strings[45]}")
        // Renewal needs a refresh token; without one the lookup fails.
        if (tokens.refreshToken == null) {
            authError(strings[8])
        }
        // The renewed record is persisted before the expiry check, so tokens that are already
        // expired still get stored; any failure, including the authError thrown inside this block,
        // is rethrown through authError with the cause attached.
        try {
            val renewedTokens = oauthClient.await().refreshTokens(session, tokens.refreshToken)
            val updatedAccount = record.copy(tokens = renewedTokens)
            accounts[account] = updatedAccount
            settings.keychain.write(strings[5], accountsToJson(accounts))
            settings.setAccounts(accounts)

            if (updatedAccount.isExpired) {
                authError("${strings[2]}${renewedTokens.expiresAt}${strings[1]}")
            }

            return updatedAccount
        } catch (t: Throwable) {
            authError("${strings[39]}${t.message ?: ""}", t)
        }
    }

    /**
     * Returns null when the keychain has no entry and an empty map when the stored value is empty;
     * otherwise each JSON field maps an account id to a decoded AccountRecord.
     */
    private fun readAccounts(): MutableMap<String, AccountRecord>? {
        val accountsJson = settings.keychain.read(strings[5]) ?: return null
        return if (accountsJson.isNotEmpty()) {
            defaultJson().parseToJsonElement(accountsJson).jsonObject
                .map { (key, value) -> key to defaultJson().decodeFromJsonElement(AccountRecord.serializer(), value) }
                .toMap()
                .toMutableMap()
        } else {
            LinkedHashMap()
        }
    }

    private fun apiBaseUrl(): String {
        return strings[26]
    }

    /**
     * A failed download raises authError with its reason; a successful body is parsed as a JSON
     * object.
     */
    internal suspend fun fetchAccountInfo(
        session: HttpDownloader,
        tokens: OAuthTokens
    ): JsonObject {
        val task = taskManager.startTask(strings[44], TaskVisibility.HIDDEN)
        val (result, body) = session.download(
            "${apiBaseUrl()}${strings[41]}",
            null,
            -1L,
            task,
            formatToken(tokens)
        )
        task.finish()
        if (result is DownloadFailure) {
            authError("${strings[42]}${result.reason}")
        }
        return parseJsonObject(body, strings[21])
    }

    /**
     * The profile comes from the OAuth client's base URL, not the API base; the body is decoded as
     * UTF-8 JSON.
     */
    internal suspend fun fetchCredentials(session: HttpDownloader, tokens: OAuthTokens): UserProfile {
        val task = taskManager.startTask(strings[4], TaskVisibility.HIDDEN)
        val (result, body) = session.download(
            "${oauthClient.await().baseUrl}${strings[0]}",
            null,
            -1L,
            task,
            formatToken(tokens)
        )
        task.finish()
        if (result is DownloadFailure) {
            authError("${strings[25]}${result.reason}")
        }
        return defaultJson().decodeFromString(
            UserProfile.serializer(),
            String(body, Charsets.UTF_8)
        )
    }

    /**
     * One response field must equal an expected string, otherwise authError reports the raw body;
     * the returned id is read from another field.
     */
    internal suspend fun fetchUserId(session: HttpDownloader, tokens: OAuthTokens): String {
        val task = taskManager.startTask(strings[17], TaskVisibility.HIDDEN)
        val (result, body) = session.download(
            "${apiBaseUrl()}${strings[18]}",
            null,
            -1L,
            task,
            formatToken(tokens)
        )
        task.finish()
        if (result is DownloadFailure) {
            authError("${strings[9]}${result.reason}${strings[12]}${String(body, Charsets.UTF_8)}")
        }
        val response = parseJsonObject(body, strings[13])
        if (stringContent(response[strings[19]]) != strings[10]) {
            authError(strings[22] + String(body, Charsets.UTF_8))
        }
        return stringContent(response[strings[32]])
    }

    /**
     * The user id is fetched first, so a failed lookup throws before anything is saved under
     * dataDir.
     */
    internal suspend fun updateToken(session: HttpDownloader, tokens: OAuthTokens) {
        saveAccountData(
            dataDir, fetchUserId(session, tokens)
        )
    }

    /**
     * Passes 10240 as the size argument; a download failure or a parse error falls back to a fixed
     * default value instead of throwing.
     */
    internal suspend fun requestToken(): String {
        val session = HttpDownloader(settings)
        val task = taskManager.startTask(strings[16], TaskVisibility.HIDDEN)
        val url = strings[46]
        val (result, body) = session.download(url, null, 10240L, task)
        task.finish()
        if (result !is DownloadFailure) {
            try {
                val value = parseResponse(body)
                Logger.info("${strings[27]}$value${strings[30]}")
                return value
            } catch (t: Throwable) {
                Logger.c(t, t.message ?: strings[11])
            }
        }
        Logger.b(strings[14])
        return strings[33]
    }

    private fun authBaseUrl(): String {
        return strings[20]
    }

    @Suppress("UNCHECKED_CAST")
    companion object {

        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(50)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\t'.code
            var position = -1
            var key = 50
            var lastPart = false
            // Each chunk's length is read from the character just after the previous chunk; once
            // the first part is consumed the loop switches to the second part with its own key and
            // first length, and stops after that part ends.
            while (true) {
                position++
                decoded[count++] = decode(key, unmask(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = '"'.code
                position = -1
                key = 63
                lastPart = true
            }
            strings = decoded as Array<String>
        }

        /**
         * Decodes UTF-8 and trims surrounding whitespace, e.g. "abc\n" becomes "abc".
         */
        fun parseResponse(body: ByteArray): String = String(body, Charsets.UTF_8).trim()

        /**
         * Only single-character chunks get an extra XOR with 0x7c before decode.
         */
        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7c).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a mask that cycles every seven positions, e.g.
         * index 8 uses mask 8, so with key 50 it is XORed with 58; interning makes equal results
         * share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 31
                    1 -> 8
                    2 -> 49
                    3 -> 20
                    4 -> 42
                    5 -> 57
                    else -> 124
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
