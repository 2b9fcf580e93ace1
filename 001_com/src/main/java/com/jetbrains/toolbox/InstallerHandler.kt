/*
 * Manages sign-in for stored accounts. It opens the authorization page, turns a protocol callback
 * into tokens, account info and a user id, and keeps the keychain account map and the settings in
 * step. One lazily created AuthClient is shared by every network step. getAccount is the path that
 * hands out tokens, renewing them when they are near expiry and writing the result back.
 * refreshUserInfo reads the active account id from settings, so callers set that id before
 * refreshing, and listeners learn of outcomes through the login-result and profile-change flows.
 */
package com.jetbrains.toolbox

import c.a.Cv
import com.jetbrains.toolbox.serialization.AuthSession
import com.jetbrains.toolbox.serialization.TokenResponse
import com.jetbrains.toolbox.serialization.UserInfo
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

class InstallerHandler(
    private val taskManager: RefreshManager,
    private val settingsManager: SettingsManager,
    private val userIdKey: String = strings[25],
) {
    /**
     * With LAZY start, nothing runs until the first await; later awaits reuse the same AuthClient,
     * so the server URL is read and the client is built once.
     */
    private val authClient: Deferred<AuthClient> = GlobalScope.async(Cv.c(), CoroutineStart.LAZY) {
        AuthClient(taskManager, authServerUrl())
    }
    /**
     * Holds the last fetched profile; it is compared by value so that listeners are signalled only
     * on a real change.
     */
    private var userInfo: JsonObject = JsonFactory.getEmptyObject()
    /**
     * Each emission pairs a success flag with a localized message, and is produced only by
     * handleProtocolUrl.
     */
    private val loginResults = StateHolder<Pair<Boolean, String>>()
    private val updates = StateHolder<Unit>()
    private val userInfoChanged = StateHolder<Unit>()

    /**
     * The first call also creates the AuthClient; any failure is logged and swallowed, so callers
     * get no error.
     */
    suspend fun openLoginPage(osIntegrationManager: BaseInstaller) {
        try {
            osIntegrationManager.openUrl(authClient.await().buildAuthorizationUrl())
        } catch (t: Throwable) {
            Logger.c(t)
        }
    }

    /**
     * The keychain entry is overwritten with an empty JSON object rather than removed, so a later
     * loadAccounts returns an empty map instead of null.
     */
    suspend fun logout() {
        removeKey(userIdKey)
        settingsManager.keychain().put(strings[21], JsonFactory.getEmptyObject())
        settingsManager.updateAccounts(LinkedHashMap())
        settingsManager.update { it.withoutActiveAccount() }

        // Skipping the signal when the profile is already empty avoids a redundant change
        // notification.
        if (userInfo.isNotEmpty()) {
            userInfo = JsonFactory.getEmptyObject()
            userInfoChanged.signal()
        }
    }

    /**
     * The new account is made active before refreshing because refreshUserInfo reads the active id
     * from settings; on any failure the previous id is restored and the error is not rethrown.
     */
    suspend fun selectAccount(account: String) {
        val previousAccount = settingsManager.settings.activeAccount.id
        settingsManager.update { it.withActiveAccount(account) }
        val session = FetchSession(settingsManager)

        try {
            val selected = getAccount(session, account)
            storeUserId(session, selected.tokens)
            refreshUserInfo()
        } catch (t: Throwable) {
            // Restore the previously active account
            settingsManager.update { it.withActiveAccount(previousAccount) }
        }
    }

    /**
     * Runs exchange code, fetch account info, merge into the stored map, persist, store the user
     * id, activate, refresh the profile and report success. A second login with the same account
     * id replaces the earlier entry.
     */
    suspend fun handleProtocolUrl(protocolUrl: String) {
        val session = FetchSession(settingsManager)

        try {
            val tokens = authClient.await().exchangeCode(session, protocolUrl)
            val info = fetchAccountInfo(session, tokens)
            val accounts = loadAccounts() ?: LinkedHashMap()

            val account = AuthSession(info, tokens)
            accounts[account.id] = account
            settingsManager.keychain().put(strings[21], FormatTokens.toJsonObject(accounts))
            settingsManager.updateAccounts(accounts)
            storeUserId(session, tokens)
            settingsManager.update { it.withActiveAccount(account.id) }
            refreshUserInfo()

            loginResults.emit(true to i18n.tr(strings[42], account.displayName, account.id))
        } catch (t: RequestFailedException) {
            Logger.c(t, strings[27])
            loginResults.emit(false to i18n.tr(strings[7]))
        } catch (t: Throwable) {
            val message = t.message ?: strings[10]
            Logger.error(t, message)
            loginResults.emit(false to i18n.tr(strings[15]))
            // err has type Nothing, so this rethrows after listeners have already received the
            // failure.
            err<Nothing>(message)
        }
    }

    suspend fun refreshUserInfo() {
        val session = FetchSession(settingsManager)
        val account = getAccount(session, settingsManager.settings.activeAccount.id)
        val profile = fetchProfile(session, account.tokens)

        if (userInfo != profile) {
            userInfo = profile
            userInfoChanged.signal()
        }
    }

    /**
     * A null result means no keychain entry exists, and the settings are then left unchanged.
     */
    fun syncAccounts() {
        val accounts = loadAccounts()
        if (accounts != null) {
            settingsManager.updateAccounts(accounts)
            return
        }
    }

    fun loginResultFlow(): Flow<Pair<Boolean, String>> = loginResults.asFlow()

    fun userInfoChangedFlow(): Flow<Unit> = userInfoChanged.asFlow()

    /**
     * For example, token type Bearer and access token abc give "Bearer abc".
     */
    private fun authorizationHeader(tokens: TokenResponse): String {
        return "${tokens.tokenType} ${tokens.accessToken}"
    }

    /**
     * Fails on an empty id, a missing keychain entry, an empty map or an unknown id. Stored tokens
     * are returned as they are unless they expire soon or forceRenew is set.
     */
    suspend fun getAccount(
        session: FetchSession,
        account: String,
        forceRenew: Boolean = false,
    ): AuthSession {
        if (account.isEmpty()) {
            err<Nothing>(strings[46])
        }

        val accounts = loadAccounts() ?: err<Nothing>(strings[22])

        if (accounts.isEmpty()) {
            err<Nothing>(strings[3])
        }

        val existing = accounts[account] ?: err<Nothing>(strings[23] + account + strings[44])

        val tokens = existing.tokens
        if (!existing.isExpiringSoon() && !forceRenew) {
            return existing
        }

        Logger.b(strings[32] + account + strings[37])

        val refreshToken = tokens.refreshToken ?: err<Nothing>(strings[11])

        // The expiry error thrown below is inside this try, so it is caught too and rethrown with
        // the generic prefix and the original as cause.
        try {
            val refreshed = authClient.await().refresh(session, refreshToken)
            val updated = existing.copy(tokens = refreshed)

            accounts[account] = updated
            settingsManager.keychain().put(strings[0], FormatTokens.toJsonObject(accounts))
            settingsManager.updateAccounts(accounts)

            // Tokens that are still near expiry after renewal are persisted first and then
            // rejected.
            if (updated.isExpiringSoon()) {
                err<Nothing>(strings[6] + refreshed.expiresAt + strings[49])
            }

            return updated
        } catch (t: Throwable) {
            err<Nothing>(strings[33] + (t.message ?: ""), t)
        }
    }

    /**
     * Returns null when there is no entry and an empty map for an empty string. Otherwise each
     * JSON key maps to its decoded AuthSession, and parse errors propagate. The result is mutable
     * so callers can add or replace entries before writing back.
     */
    private fun loadAccounts(): MutableMap<String, AuthSession>? {
        val stored = settingsManager.keychain().get(strings[21]) ?: return null

        if (stored.isEmpty()) {
            return LinkedHashMap()
        }

        val entries = JsonFactory.getJson().parseToJsonElement(stored).jsonObject
        return entries.map { entry ->
            entry.key to JsonFactory.getJson().decodeFromJsonElement(AuthSession.serializer(), entry.value)
        }.toMap().toMutableMap()
    }

    private fun apiUrl(): String = strings[35]

    internal suspend fun fetchProfile(session: FetchSession, tokens: TokenResponse): JsonObject {
        val task = taskManager.startTask(strings[31], TaskVisibility.HIDDEN)
        val (status, body) = session.fetch(apiUrl() + strings[28], null, -1L, task, authorizationHeader(tokens))
        // The task is finished before the status is checked, so it ends on both success and
        // failure.
        task.finish()

        if (status is FetchFailure) {
            err<Nothing>(strings[45] + status.reason)
        }

        return parseJson(body, strings[24])
    }

    /**
     * Unlike the profile and user-id calls, this one targets the auth server URL and decodes the
     * UTF-8 body straight into UserInfo.
     */
    internal suspend fun fetchAccountInfo(session: FetchSession, tokens: TokenResponse): UserInfo {
        val task = taskManager.startTask(strings[2], TaskVisibility.HIDDEN)
        val (status, body) = session.fetch(
            authClient.await().serverUrl() + strings[1],
            null,
            -1L,
            task,
            authorizationHeader(tokens),
        )
        task.finish()

        if (status is FetchFailure) {
            err<Nothing>(strings[9] + status.reason)
        }

        return JsonFactory.getJson().decodeFromString(UserInfo.serializer(), String(body, Charsets.UTF_8))
    }

    internal suspend fun fetchUserId(session: FetchSession, tokens: TokenResponse): String {
        val task = taskManager.startTask(strings[41], TaskVisibility.HIDDEN)
        val (status, body) = session.fetch(apiUrl() + strings[48], null, -1L, task, authorizationHeader(tokens))
        task.finish()

        if (status is FetchFailure) {
            err<Nothing>(strings[4] + status.reason + strings[13] + String(body, Charsets.UTF_8))
        }

        // The response is accepted only when one field equals an expected value; the id is then
        // read from another field.
        val json = parseJson(body, strings[5])
        if (JsonFactory.stringValue(json[strings[38]]) != strings[12]) {
            err<Nothing>(strings[17] + String(body, Charsets.UTF_8))
        }

        return JsonFactory.stringValue(json[strings[14]])
    }

    internal suspend fun storeUserId(session: FetchSession, tokens: TokenResponse) {
        val userId = fetchUserId(session, tokens)
        setValue(userIdKey, userId)
    }

    /**
     * Never throws on a bad response: a failed fetch or a parse error falls through to a fixed
     * default value.
     */
    internal suspend fun fetchIdentifier(): String {
        val session = FetchSession(settingsManager)
        val task = taskManager.startTask(strings[29], TaskVisibility.HIDDEN)
        val url = strings[30]
        val (status, body) = session.fetch(url, null, 10240L, task)
        task.finish()

        if (status !is FetchFailure) {
            try {
                val identifier = parseIdentifier(body)
                Logger.info(strings[16] + identifier + strings[47])
                return identifier
            } catch (t: Throwable) {
                Logger.c(t, t.message ?: strings[43])
            }
        }

        Logger.b(strings[36])
        return strings[26]
    }

    private fun authServerUrl(): String = strings[34]

    companion object {
        private val strings: Array<String>

        // Decodes the obfuscated string table
        init {
            val decoded = arrayOfNulls<String>(50)
            var index = 0
            var data = ""
            var length = data.length
            // Each pass reads segments whose length is the character following the previous
            // segment, decoding each segment into the next slot of the 50-entry table. The second
            // pass switches key and first segment length.
            var segmentLength = 23
            var position = -1
            var key = 117
            var lastPart = false
            while (true) {
                position++
                val segment = data.substring(position, position + segmentLength)
                decoded[index++] = decodeString(key, decodeChars(segment))
                position += segmentLength
                if (position < length) {
                    segmentLength = data[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = data.length
                segmentLength = 21
                position = -1
                key = 123
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /**
         * For example, the bytes of "abc\n" yield "abc".
         */
        fun parseIdentifier(bytes: ByteArray): String = String(bytes, Charsets.UTF_8).trim()

        /**
         * Strings of two or more characters pass through unchanged; only a single character is
         * XORed with 0x13.
         */
        private fun decodeChars(source: String): CharArray {
            val t = source.toCharArray()
            if (t.size >= 2) {
                return t
            }

            val idx = 0
            val c = (t[idx].code xor 0x13).toChar()
            t[0] = c
            return t
        }

        /**
         * Each character is XORed with the key XORed with a value chosen by index mod 7. For
         * example, at index 8 the value is 113, so with key 117 the character is XORed with 4.
         * Results are interned.
         */
        private fun decodeString(key: Int, source: CharArray): String {
            for (i in source.indices) {
                val value = source[i]
                val keyValue = when (i % 7) {
                    0 -> 52
                    1 -> 113
                    2 -> 69
                    3 -> 68
                    4 -> 52
                    5 -> 17
                    else -> 19
                }
                source[i] = (value.code xor (key xor keyValue)).toChar()
            }
            return String(source).intern()
        }
    }
}
