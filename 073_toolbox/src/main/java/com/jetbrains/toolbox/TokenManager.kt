/*
 * Manages OAuth sign-in sessions for several accounts. It keeps a JSON map from account id to
 * Session in the secureStore keychain, renews expired tokens, and fetches profile, username and
 * account data over HTTP with an authorization value made from the token type and access token.
 * One lazily created OAuthClient is shared by redirect handling, client id lookup and token
 * refresh. loginFromUrl and refreshAccount select an account through secureStore.update, save its
 * username under appId, then call reloadAccounts, which signals changeChannel only when the
 * fetched JSON differs from lastAccountsJson. Login outcomes go to statusChannel as pairs of a
 * success flag and a message.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Profile
import com.jetbrains.toolbox.serialization.Session
import com.jetbrains.toolbox.serialization.TokenResponse
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

/**
 * settings supplies a progress task for each HTTP call, secureStore holds the keychain, accounts
 * and selected-account setting, and appId is the PersistentStore key for the saved username.
 */
open class TokenManager(
    private val settings: ProgressTaskManager,
    private val secureStore: Downloader,
    private val appId: String = strings[14]
) {
    /**
     * With LAZY start the client is built only on the first await, and every later await returns
     * that same instance.
     */
    private val api: Deferred<OAuthClient> = GlobalScope.async(Dispatchers.c(), CoroutineStart.LAZY) {
        OAuthClient(settings, getEndpoint())
    }
    /**
     * Starts empty, so reloadAccounts signals on the first non-empty fetch, and clearAccounts
     * signals only if something was loaded earlier.
     */
    private var lastAccountsJson: JsonObject = JsonCodec2.getEmptyObject()
    private val statusChannel = EventChannel<Pair<Boolean, String>>()
    private val logoutChannel = EventChannel<Unit>()
    private val changeChannel = EventChannel<Unit>()

    suspend fun updateOsIntegration(osIntegrationManager: ToolboxInstaller2) {
        // Any failure, including building the client, is logged and swallowed, so callers never
        // see an exception here.
        try {
            val apiClient = api.await()
            osIntegrationManager.checkUrl(apiClient.getRedirectUri())
        } catch (e: Throwable) {
            Logger.c(e)
        }
    }

    /**
     * Clears the saved username, the keychain entry, the accounts held by secureStore and the
     * selected-account setting, in that order.
     */
    suspend fun clearAccounts() {
        PersistentStore.remove(appId)
        secureStore.getKeychain().storeJsonPassword(strings[3], JsonCodec2.getEmptyObject())

        val map = LinkedHashMap<String, Session>()
        secureStore.setAccounts(map)

        secureStore.update(ResetValueSetter)

        // A second clear in a row finds the snapshot already empty, so it emits no further change
        // event.
        if (lastAccountsJson.isNotEmpty()) {
            lastAccountsJson = JsonCodec2.getEmptyObject()
            changeChannel.signal()
        }
    }

    suspend fun refreshAccount(account: String) {
        // The previous id is read before the update so that it can be restored if anything below
        // throws.
        val previousAccount = secureStore.getSettings().getAccount().getId()

        // The new account is selected first because reloadAccounts reads the selected id from
        // settings.
        secureStore.update(StringValueSetter(account))
        val dl = HttpDownloader(secureStore)

        try {
            // getAccount may renew the tokens and write them back before they are used here.
            val current = getAccount(dl, account)
            saveUsername(dl, current.token)
            reloadAccounts()
        } catch (e: Throwable) {
            // Switch back to the previously selected account
            secureStore.update(PreviousValueSetter(previousAccount))
        }
    }

    suspend fun loginFromUrl(protocolUrl: String) {
        val dl = HttpDownloader(secureStore)

        try {
            val apiClient = api.await()

            val tokenResponse = apiClient.handleRedirect(dl, protocolUrl)
            // The profile returned for these tokens supplies the accountId that keys the stored
            // map, so a login for an existing id replaces that entry.
            val profile = fetchToken(dl, tokenResponse)

            val readAccounts = readAccounts()
            val account = Session(profile, tokenResponse)
            readAccounts[account.accountId] = account

            // The merged map is written to both the keychain and secureStore so that later
            // readAccounts calls see the new session.
            secureStore.getKeychain().storeJsonPassword(strings[48], JsonMapper.toJsonObject(readAccounts))
            secureStore.setAccounts(readAccounts)

            saveUsername(dl, tokenResponse)
            secureStore.update(AccountValueSetter(account))
            reloadAccounts()

            statusChannel.send(
                true to (strings[12] + account.name + strings[37] + account.accountId + ')')
            )
        } catch (e: AuthenticationException) {
            // Authentication errors report their own message, while other errors show a generic
            // message and are then passed on through fail.
            val message = e.message ?: strings[41]
            Logger.c(e, message)
            statusChannel.send(false to message)
        } catch (e: Throwable) {
            val message = e.message ?: strings[5]
            Logger.d(e, message)
            statusChannel.send(false to strings[42])
            fail(message)
        }
    }

    /**
     * An empty selected id makes getAccount fail, so this throws when no account is selected.
     */
    suspend fun reloadAccounts() {
        val dl = HttpDownloader(secureStore)
        val current = getAccount(dl, secureStore.getSettings().getAccount().getId())
        val json = fetchJsonResponse(dl, current.token)

        // JsonObject equality compares content, so an identical response sends no change event.
        if (lastAccountsJson != json) {
            lastAccountsJson = json
            changeChannel.signal()
        }
    }

    /**
     * Copies the keychain map into secureStore without any network call.
     */
    fun persistAccounts() {
        secureStore.setAccounts(readAccounts())
    }

    fun statusEvents(): EventStream<Pair<Boolean, String>> {
        return statusChannel.subscribe()
    }

    fun changeEvents(): EventStream<Unit> {
        return changeChannel.subscribe()
    }

    private fun formatTokens(tokens: TokenResponse): String {
        return "${tokens.tokenType} ${tokens.accessToken}"
    }

    /**
     * Returns the stored session unless it is expired or forceRenew is set; it fails on an empty
     * id, an empty store, an unknown id or a missing refresh token.
     */
    suspend fun getAccount(session: HttpDownloader, account: String, forceRenew: Boolean = false): Session {
        if (account.isEmpty()) {
            fail(strings[24])
        }

        val accounts = readAccounts()
        if (accounts.isEmpty()) {
            fail(strings[20])
        }

        val current = accounts[account] ?: fail(strings[44] + account + strings[22])
        val tokens = current.token
        if (!current.isExpired && !forceRenew) {
            return current
        }

        Logger.c(strings[1] + account + strings[46])
        // Because fail never returns, refreshToken is known to be non-null below this check.
        if (tokens.refreshToken == null) {
            fail(strings[9])
        }

        try {
            val newTokens = api.await().refreshTokens(session, tokens.refreshToken)
            // copy keeps the profile fields and replaces only the token.
            val refreshed = current.copy(token = newTokens)
            accounts[account] = refreshed

            secureStore.getKeychain().storeJsonPassword(strings[48], JsonMapper.toJsonObject(accounts))
            secureStore.setAccounts(accounts)

            // The fail here throws inside the try, so the catch rethrows it with the strings[2]
            // prefix added.
            if (refreshed.isExpired) {
                fail(strings[33] + newTokens.expiration + strings[40])
            }
            return refreshed
        } catch (e: Throwable) {
            fail(strings[2] + (e.message ?: ""), e)
        }
    }

    /**
     * The keychain entry holds a JSON object of id to Session and is decoded with the lenient
     * Json; an empty entry yields an empty map. The result is mutable so callers can add entries
     * and write it back.
     */
    private fun readAccounts(): MutableMap<String, Session> {
        val decoded = secureStore.getKeychain().loadPassword(strings[48])

        if (decoded.isNotEmpty()) {
            val typedDecoded = JsonCodec2.getLenientJson().parseToJsonElement(decoded).jsonObject
            return typedDecoded.map { entry ->
                entry.key to JsonCodec2.getLenientJson().decodeFromJsonElement(Session.serializer(), entry.value)
            }.toMap().toMutableMap()
        }

        return LinkedHashMap<String, Session>()
    }

    private fun apiBaseUrl() = strings[43]

    internal suspend fun fetchJsonResponse(session: HttpDownloader, tokens: TokenResponse): JsonObject {
        // Each fetch method follows the same pattern: start a hidden task, fetch, finish the task
        // before checking the error so a failure never leaves it open, and treat a TargetSetting
        // error as failure.
        val task = settings.startTask(strings[16], ProgressMode.HIDDEN)

        val url = apiBaseUrl() + strings[11]
        val resp = session.fetch(url, null, -1L, task, formatTokens(tokens))

        val error = resp.first
        val output = resp.second

        task.finish()

        if (error is TargetSetting) {
            fail(strings[45] + error.getName())
        }

        return XmlAttributeReader.parseJson(output, strings[8])
    }

    internal suspend fun fetchToken(session: HttpDownloader, tokens: TokenResponse): Profile {
        val task = settings.startTask(strings[32], ProgressMode.HIDDEN)

        // The profile URL is built from the client id of the shared OAuthClient plus a path
        // suffix.
        val resp = session.fetch(
            api.await().getClientId() + strings[31],
            null,
            -1L,
            task,
            formatTokens(tokens)
        )

        val error = resp.first
        val output = resp.second

        task.finish()

        if (error is TargetSetting) {
            fail(strings[38] + error.getName())
        }

        val format = JsonCodec2.getLenientJson()
        val str = String(output, Charsets.UTF_8)

        return format.decodeFromString(Profile.serializer(), str)
    }

    internal suspend fun fetchUsername(session: HttpDownloader, tokens: TokenResponse): String {
        val task = settings.startTask(strings[34], ProgressMode.HIDDEN)

        val url = apiBaseUrl() + strings[4]
        val resp = session.fetch(url, null, -1L, task, formatTokens(tokens))

        val error = resp.first
        val output = resp.second

        task.finish()

        if (error is TargetSetting) {
            fail(strings[6] + error.getName() + strings[25] + String(output, Charsets.UTF_8))
        }

        val json = XmlAttributeReader.parseJson(output, strings[28])
        // A status field must equal the expected string before the name field is read; otherwise
        // the raw body goes into the failure message.
        if (JsonCodec2.getStringOrFallback(json[strings[29]]) != strings[17]) {
            fail(strings[21] + String(output, Charsets.UTF_8))
        }

        return JsonCodec2.getStringOrFallback(json[strings[13]])
    }

    internal suspend fun saveUsername(session: HttpDownloader, tokens: TokenResponse) {
        val username = fetchUsername(session, tokens)
        // Uses the same appId key that clearAccounts removes.
        PersistentStore.store(appId, username)
    }

    internal suspend fun getFetchedToken(): String {
        val dl = HttpDownloader(secureStore)
        val task = settings.startTask(strings[0], ProgressMode.HIDDEN)

        val url = strings[15]
        // This request carries no authorization header.
        val resp = dl.fetch(url, null, 10240L, task)

        val error = resp.first
        val output = resp.second

        task.finish()

        // Both a fetch error and a decode failure fall through to the logged fallback value.
        if (error !is TargetSetting) {
            try {
                val value = decodeValue(output)
                Logger.b(strings[19] + value + strings[7])
                return value
            } catch (e: Throwable) {
                Logger.c(e, e.message ?: strings[27])
            }
        }

        Logger.c(strings[36])
        return strings[26]
    }

    private fun getEndpoint() = strings[30]

    companion object {
        private val strings: Array<String>

        // Builds the string table from two masked blobs; each entry is prefixed by its length
        init {
            // The loop reads length-prefixed parts. pos starts at -1 so that the increment at the
            // top lands on the first part or skips the length char. When the first blob runs out
            // it switches to the second with a new start length and key, and it stops after the
            // second. The cast assumes all 49 slots were filled.
            val table = arrayOfNulls<String>(49)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var partLength = '\u0012'.code
            var pos = -1
            var key = 126
            var secondBlob = false

            while (true) {
                pos++
                val part = blob.substring(pos, pos + partLength)
                table[count++] = unmask(key, scramble(part))
                pos += partLength
                if (pos < blobLength) {
                    partLength = blob[pos].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                blob = ""
                blobLength = blob.length
                partLength = '\r'.code
                pos = -1
                key = 56
                secondBlob = true
            }

            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun scramble(s: String): CharArray {
            // Only parts shorter than two chars are changed here, by XOR of the first char with
            // 0x32; longer parts pass through unchanged.
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x32).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            // Each char is XORed with key XOR a mask chosen by index mod 7, so the masks repeat
            // every seven chars; with key 126, index 0 uses 126 xor 70 = 56, and index 8 uses mask
            // 10.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 70
                    1 -> 10
                    2 -> 21
                    3 -> 112
                    4 -> 123
                    5 -> 68
                    else -> 50
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        fun decodeValue(bytes: ByteArray): String {
            // Decodes the bytes as UTF-8 and trims surrounding whitespace.
            return String(bytes, Charsets.UTF_8).trim()
        }
    }
}
