/*
 * Manages signed-in accounts. It keeps each account's session credentials as JSON in the secure
 * settings store, renews their tokens through a lazily created OAuth client and tracks which
 * account is active. A login enters through handleProtocolUrl, which exchanges the callback URL
 * for tokens, fetches the user profile, stores the credentials, writes the user id to configPath,
 * marks the account active and then reloads account data. removeAccount and loadAccountInfo
 * resolve credentials through getOrRenewAccount, so a renewal is persisted before its tokens are
 * used. Listeners learn results from statusFlow (success flag plus message) and updateFlow (cached
 * account data changed).
 */
package com.jetbrains.toolbox

import c.a.CoroutineStart
import c.a.Cv
import c.a.GlobalScope
import c.a.async
import c.b.e.JsonObject
import c.b.e.jsonObject
import com.jetbrains.toolbox.serialization.AccountLinks
import com.jetbrains.toolbox.serialization.Account
import com.jetbrains.toolbox.serialization.SessionCredentials
import org.tinylog.kotlin.Logger
import java.util.LinkedHashMap

open class AuthManager2(
    private val storage: Notifier,
    private val settings: SettingsManager,
    private val configPath: String = strings[28],
) {
    /**
     * The client is built only when something first awaits it, and that one instance is reused by
     * every later await.
     */
    private val oauthClient = GlobalScope.async(Cv.c(), CoroutineStart.LAZY) {
        OAuthClient(storage, settingsKey())
    }
    /**
     * Holds the last result of fetchTokenInfo. It is compared on each reload so that updateFlow
     * signals only on a real change, and resetSession empties it.
     */
    private var cachedAccounts: JsonObject = emptyJsonObject()

    private val statusFlow = EventFlow<Pair<Boolean, String>>()
    private val notifyFlow = EventFlow<Unit>()
    private val updateFlow = EventFlow<Unit>()
    /**
     * Any failure, including failure to build the client, is logged and swallowed, so the caller
     * never sees an exception here.
     */
    suspend fun fetchToken(osIntegrationManager: ToolboxInstaller) {
        runCatching {
            osIntegrationManager.registerTargetFile(oauthClient.await().buildAuthorizationUrl())
        }.fold({
            //nothing to do
        }, {
            Logger.c(it)
        })
    }

    /**
     * If the cache is already empty, nothing is signalled, so listeners are not told twice about
     * an empty state.
     */
    suspend fun resetSession() {
        FileUtils.clear(configPath)
        settings.secureStore().set(strings[6], emptyJsonObject())
        settings.setAccounts(LinkedHashMap())
        settings.update { it.activeId().set("") }
        if (cachedAccounts.isNotEmpty()) {
            cachedAccounts = emptyJsonObject()
            updateFlow.signal()
        }
    }

    suspend fun removeAccount(account: String) {
        val value = settings.accounts().activeId().get()
        // The account is made active first because loadAccountInfo reads the active id rather than
        // taking the account as an argument.
        settings.update { it.activeId().set(account) }

        val curl = HttpFetcher(settings)
        try {
            val credentials = getOrRenewAccount(curl, account)
            saveUserId(curl, credentials.tokens)
            loadAccountInfo()
        } catch (e: Throwable) {
            // switching failed: go back to the previously active account
            settings.update { it.activeId().set(value) }
        }
    }


    suspend fun handleProtocolUrl(protocolUrl: String) {
        val curl = HttpFetcher(settings)
        try {
            val tokens = oauthClient.await().fetchToken(curl, protocolUrl)
            val user = fetchUserInfo(curl, tokens)
            // The map is null when nothing has been stored yet. An existing entry under the same
            // key is overwritten, so logging in again replaces that account's credentials.
            val results = loadAccounts() ?: mutableMapOf()
            val account = SessionCredentials(user, tokens)

            results[account.key] = account
            settings.secureStore().set(strings[45], results.toJsonObject())

            settings.setAccounts(results)
            saveUserId(curl, tokens)
            settings.update { it.activeId().set(account.key) }
            loadAccountInfo()
            statusFlow.emit(true to i18n.tr(strings[8], account.displayName, account.key))
        } catch (ex: MessageException) {
            Logger.c(ex, strings[15])
            statusFlow.emit(false to i18n.tr(strings[4]))
        } catch (ex: Throwable) {
            val reason = ex.message ?: strings[19]
            Logger.error(ex, reason)
            statusFlow.emit(false to i18n.tr(strings[24]))
            authError(reason)
        }
    }

    suspend fun loadAccountInfo() {
        val curl = HttpFetcher(settings)

        val existed = getOrRenewAccount(curl, settings.accounts().activeId().get())
        val auth = fetchTokenInfo(curl, existed.tokens)
        // Listeners are signalled only when the decoded JSON differs from the cached object.
        if (cachedAccounts != auth) {
            cachedAccounts = auth
            updateFlow.signal()
        }
    }

    /**
     * When the store has no entry, the accounts already held in settings are left unchanged.
     */
    fun applyStoredAccounts() {
        val map = loadAccounts()
        if (map != null) {
            settings.setAccounts(map)
        }
    }

    fun getStatusFlow() = statusFlow.asStream()
    fun getUpdateFlow() = updateFlow.asStream()
    /**
     * Builds the authorization header value; for example, token type "Bearer" with access token
     * "abc" gives "Bearer abc".
     */
    private fun formatToken(tokens: AccountLinks) = "${tokens.tokenType} ${tokens.accessToken}"

    /**
     * An empty id, a missing store entry, an empty map or an unknown id all end in authError,
     * which never returns, since its result is used as Nothing. Credentials whose isActiveLinks is
     * false are returned unchanged unless forceRenew is set; otherwise the refresh token is
     * exchanged for new tokens.
     */
    suspend fun getOrRenewAccount(
        session: HttpFetcher,
        account: String,
        forceRenew: Boolean = false
    ): SessionCredentials {
        if (account.isEmpty()) {
            authError(strings[20])
        }
        val results = loadAccounts() ?: authError(strings[44])
        if (results.isEmpty()) {
            authError(strings[5])
        }

        val credentials = results[account]
        when {
            credentials == null -> {
                authError("${strings[30]}$account${strings[36]}")
            }

            (credentials.isActiveLinks || forceRenew) -> {
                val tokens = credentials.tokens
                Logger.b("${strings[37]}$account${strings[27]}")
                // Without a refresh token there is nothing to renew with, so this fails before any
                // network call.
                val token = tokens.keyRefresh ?: authError(strings[21])

                try {
                    val oauth = oauthClient.await()
                    val value = oauth.fetchTokenWithRefreshToken(session, token)

                    // The renewed entry is stored and applied to settings before the check below.
                    // The new tokens are therefore kept even when that check fails.
                    val renewed = credentials.copy(tokens = value)
                    results[account] = renewed
                    settings.secureStore().set(strings[6], results.toJsonObject())

                    settings.setAccounts(results)
                    if (renewed.isActiveLinks) {
                        // This error is raised inside the try block, so the catch below raises it
                        // again with the strings[33] prefix, as it does for every renewal failure.
                        authError("${strings[40]}${value.expiresAt}${strings[17]}")
                    }
                    return renewed
                } catch (e: Throwable) {
                    authError("${strings[33]}${e.message ?: ""}", e)
                }
            }

            else -> return credentials
        }
    }

    internal suspend fun fetchTokenInfo(session: HttpFetcher, tokens: AccountLinks): JsonObject {
        val task = storage.startTask(strings[12], TaskVisibility.HIDDEN)
        val url = "${cacheKey()}${strings[35]}"
        val response = session.fetch(url, null, -1L, task, formatToken(tokens))
        val result = response.first
        val body = response.second
        // The task is finished before the error check, so it ends whether or not the fetch failed.
        task.finish()
        if (result is DownloadError) {
            authError("${strings[46]}${result.reason()}")
        }
        return JsonCodec.decodeObject(body, strings[47])
    }

    internal suspend fun fetchUserInfo(session: HttpFetcher, tokens: AccountLinks): Account {
        val task = storage.startTask(strings[43], TaskVisibility.HIDDEN)
        val url = "${oauthClient.await().issuerUrl()}${strings[39]}"
        val response = session.fetch(url, null, -1L, task, formatToken(tokens))
        val result = response.first
        val body = response.second
        task.finish()
        if (result is DownloadError) {
            authError("${strings[18]}${result.reason()}")
        }
        // The body is decoded as UTF-8 JSON into Account; a body that does not match the
        // serializer throws.
        return jsonFormat().decodeFromString(Account.serializer(), String(body, Charsets.UTF_8))
    }

    internal suspend fun fetchUserId(session: HttpFetcher, tokens: AccountLinks): String {
        val task = storage.startTask(strings[23], TaskVisibility.HIDDEN)
        val url = "${cacheKey()}${strings[41]}"
        val response = session.fetch(url, null, -1L, task, formatToken(tokens))
        val result = response.first
        val body = response.second
        task.finish()
        if (result is DownloadError) {
            authError("${strings[48]}${result.reason()}${strings[42]}${String(body, Charsets.UTF_8)}")
        }
        val json = JsonCodec.decodeObject(body, strings[0])
        // The response is accepted only when the field at strings[14] equals strings[10].
        // Otherwise the raw body is put into the error message.
        if (json[strings[14]].stringValue() != strings[10]) {
            authError("${strings[32]}${String(body, Charsets.UTF_8)}")
        }
        return json[strings[29]].stringValue()
    }

    internal suspend fun saveUserId(session: HttpFetcher, tokens: AccountLinks) {
        val uid = fetchUserId(session, tokens)
        // Each call overwrites the file with the id of whichever tokens were passed in.
        FileUtils.writeText(configPath, uid)
    }

    /**
     * A download error or a parse failure falls back to the built-in value, so neither of those
     * cases makes this method throw.
     */
    internal suspend fun fetchRemoteSetting(): String {
        val session = HttpFetcher(settings)
        val task = storage.startTask(strings[22], TaskVisibility.HIDDEN)
        val url = strings[2]
        val response = session.fetch(url, null, 10240L, task)
        val result = response.first
        val body = response.second
        task.finish()
        if (result !is DownloadError) {
            try {
                val value = parseRemoteSetting(body)
                Logger.info("${strings[1]}$value${strings[49]}")
                return value
            } catch (e: Throwable) {
                Logger.c(e, e.message ?: strings[16])
            }
        }
        // fall back to the built-in value
        Logger.b(strings[9])
        return strings[7]
    }

    /**
     * Returns null when the key is absent and an empty map for an empty stored string. Otherwise
     * each JSON member is decoded into SessionCredentials under its member name, and a malformed
     * member throws.
     */
    private fun loadAccounts(): MutableMap<String, SessionCredentials>? =
        settings.secureStore().get(strings[6])?.let { value ->
            when {
                value.isEmpty() -> mutableMapOf()
                else -> jsonFormat().parseToJsonElement(value).jsonObject.entries
                    .map { (k, v) -> k to jsonFormat().decodeFromJsonElement(SessionCredentials.serializer(), v) }
                    .toMap().toMutableMap()
            }
        }

    private fun cacheKey() = strings[26]

    private fun settingsKey() = strings[25]

    companion object Helpers {
        // Strings are kept masked in the class and unmasked once at class load.
        private val strings: Array<String> = decodeStrings()

        /**
         * Surrounding whitespace is removed; for example, the bytes of "  x\n" give "x".
         */
        fun parseRemoteSetting(bytes: ByteArray): String = String(bytes, Charsets.UTF_8).trim()

        /**
         * The data is read as segments, each preceded by one character holding its length; the
         * first segment's length is seeded in chunk. The pre-increment of offset steps past that
         * length character. After the first data source is used up, a second one is read with a
         * different seed and key. All segments fill one 50-slot array in order.
         */
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(50)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = '\u0012'.code
            var offset = -1
            var key = 29
            var lastPart = false
            while (true) {
                offset++
                result[count++] = unmask(key, toChars(data.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    chunk = data[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                lastPart = true
                data = ""
                length = data.length
                chunk = ' '.code
                offset = -1
                key = 79
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * A single-character segment gets an extra xor with 0x70 before unmask runs.
         */
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x70).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with key xor a mask that cycles through seven values by
         * position. For example, index 0 with key 29 uses 29 xor 10 = 23. Interning makes equal
         * decoded strings share one instance.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 10
                    1 -> 8
                    2 -> 115
                    3 -> 58
                    4 -> 27
                    5 -> 96
                    else -> 112
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
