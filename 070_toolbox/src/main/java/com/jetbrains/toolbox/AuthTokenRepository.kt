/*
 * Manages signed-in accounts: completes a browser authorization, keeps each account's tokens as a
 * JSON secret in the keychain mirrored into settings, renews expired tokens and fetches data for
 * the current account. A lazily started AccountLoader, created on the first await and shared
 * afterwards, supplies the authorization URL, code completion, client id and token exchange. Each
 * HTTP call runs through an HttpDownloader with a hidden progress task and treats an ActionItem
 * result as failure. Results reach listeners through statusFlow (success flag plus translated
 * message) and changeFlow, which fires only when the cached account JSON changes.
 */
package com.jetbrains.toolbox

import c.a.Cx
import com.jetbrains.toolbox.model.AccessToken2
import com.jetbrains.toolbox.model.Item
import com.jetbrains.toolbox.model.TokenResponse
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

class AuthTokenRepository(
    private val storage: TaskManager,
    private val settings: SettingsManager,
    private val dataPath: String = strings[32]
) {
    private val apiBaseUrl: String
        get() = strings[22]

    /**
     * Not started until the first await; every later await returns the same AccountLoader, so it
     * is built once and reused.
     */
    private val loader = GlobalScope.async(
        Cx.c(),
        CoroutineStart.LAZY
    ) { AccountLoader(storage, settingsFileName) }

    /**
     * Last JSON fetched for the current account; compared by value so changeFlow fires only on a
     * real change.
     */
    private var cachedAccounts: JsonObject = JsonUtils.emptyObject
    private val settingsFileName: String
        get() = strings[45]

    /**
     * Carries true with a translated success text, or false with a translated error text, after a
     * protocol URL is handled.
     */
    private val statusFlow = EventEmitter<Pair<Boolean, String>>()
    private val refreshFlow = EventEmitter<Unit>()
    private val changeFlow = EventEmitter<Unit>()

    fun getStatusFlow() = statusFlow.registry
    fun getChangeFlow() = changeFlow.registry

    // Value for the Authorization header: "<type> <token>"
    private fun formatTokens(tokens: TokenResponse) = "${tokens.tokenType} ${tokens.accessToken}"

    /**
     * Returns the stored account as is unless its tokens are expired or forceRenew is set;
     * otherwise exchanges the refresh token, writes the updated map to keychain and settings, and
     * returns the renewed entry. ErrorLog.failWith returns Nothing, so each check below ends the
     * call by throwing.
     */
    suspend fun getAccount(session: HttpDownloader, account: String, forceRenew: Boolean = false): AccessToken2 {
        if (account.isEmpty()) {
            ErrorLog.failWith(strings[6])
        }

        val accounts = loadAccounts() ?: run {
            ErrorLog.failWith(strings[49])
        }
        if (accounts.isEmpty()) {
            ErrorLog.failWith(strings[19])
        }

        val current = accounts[account] ?: run {
            ErrorLog.failWith("${strings[4]}$account${strings[11]}")
        }
        val tokens = current.tokens
        // Not expired and no forced renewal, so no network call is made.
        if (!current.isExpired && !forceRenew) {

            return current
        }

        Logger.b("${strings[14]}$account${strings[29]}")
        if (tokens.refreshToken == null) {
            ErrorLog.failWith(strings[41])
        }

        try {
            // Awaiting the loader here may be its first start.
            val newTokens = loader.await().exchangeCode(session, tokens.refreshToken)
            val renewed = current.copy(tokens = newTokens)
            accounts[account] = renewed
            settings.keychain.storeJsonSecret(strings[5], JsonObjectMapper.toJsonObject(accounts))
            settings.setAccounts(accounts)
            // Tokens are saved before this check, so a renewal that is already expired stays
            // stored while the call still fails.
            if (renewed.isExpired) {
                ErrorLog.failWith("${strings[3]}${newTokens.expiresAt}${strings[46]}")
            }
            return renewed
        } catch (e: Throwable) {
            // Also catches the failure thrown just above, so every renewal error leaves with this
            // prefix and the original cause attached.
            ErrorLog.failWith("${strings[21]}${e.message ?: ""}", e)
        }
    }

    /**
     * The progress task is completed before the result is checked, so it is closed on both success
     * and failure.
     */
    private suspend fun requestJson(session: HttpDownloader, tokens: TokenResponse): JsonObject {
        val progress = storage.addTask(strings[34], ProgressMode.HIDDEN)
        val uri = apiBaseUrl + strings[18]
        val (result, body) = session.fetch(uri, null, -1, progress, formatTokens(tokens))
        progress.complete()

        if (result is ActionItem) {
            ErrorLog.failWith("${strings[33]}${result.title}")
        }
        return FileUtils.parseJson(body, strings[27])
    }

    /**
     * Unlike the other requests, the URL is built from the loader's clientId, so this call waits
     * for the loader.
     */
    private suspend fun requestAccountInfo(session: HttpDownloader, tokens: TokenResponse): Item {
        val progress = storage.addTask(strings[13], ProgressMode.HIDDEN)
        val uri = loader.await().clientId + strings[39]
        val (result, body) = session.fetch(uri, null, -1, progress, formatTokens(tokens))
        progress.complete()

        if (result is ActionItem) {
            ErrorLog.failWith("${strings[47]}${result.title}")
        }

        // Body is decoded as UTF-8 straight into Item without the status check used for the user
        // id.
        return JsonUtils.json.decodeFromString<Item>(
            String(body, Charsets.UTF_8)
        )
    }

    /**
     * Fails unless the field under strings[42] equals strings[37]; the failure message includes
     * the raw body.
     */
    private suspend fun requestUserId(session: HttpDownloader, tokens: TokenResponse): String {
        val progress = storage.addTask(strings[26], ProgressMode.HIDDEN)
        val uri = apiBaseUrl + strings[40]
        val (result, body) = session.fetch(uri, null, -1, progress, formatTokens(tokens))
        progress.complete()
        if (result is ActionItem) {
            ErrorLog.failWith("${strings[24]}${result.title}${strings[35]}${String(body, Charsets.UTF_8)}")
        }

        val obj = FileUtils.parseJson(body, strings[9])
        val getString = JsonUtils.getStringOrDefault(obj[strings[42]])
        if (getString != strings[37]) {
            ErrorLog.failWith("${strings[30]}${String(body, Charsets.UTF_8)}")
        }
        return JsonUtils.getStringOrDefault(obj[strings[17]])
    }

    /**
     * Writes the returned id to dataPath, replacing what resetAccounts prepared.
     */
    private suspend fun storeUserId(session: HttpDownloader, tokens: TokenResponse) {
        val str = requestUserId(session, tokens)
        DataDirectory.write(dataPath, str)
    }

    suspend fun syncWithIntegration(osIntegrationManager: LauncherInstaller) {
        try {
            val result = loader.await()
            osIntegrationManager.openUrl(result.buildAuthorizationUrl())
        } catch (e: Throwable) {
            Logger.c(e)
        }
    }

    /**
     * Completes authorization from the callback URL, adds the account to the stored map, selects
     * it and loads its data.
     */
    suspend fun handleProtocolUrl(protocolUrl: String) {
        val session = HttpDownloader(settings)
        try {
            val result = loader.await()
            val completeAuthorization = result.completeAuthorization(session, protocolUrl)
            val requestAccountInfo = requestAccountInfo(session, completeAuthorization)
            val accounts = loadAccounts() ?: LinkedHashMap()
            val access = AccessToken2(requestAccountInfo, completeAuthorization)
            accounts[access.id] = access
            settings.keychain.storeJsonSecret(strings[48], JsonObjectMapper.toJsonObject(accounts))
            settings.setAccounts(accounts)

            storeUserId(session, completeAuthorization)
            settings.updateSettings { selectAccount(access.id) }
            loadCurrentAccount()
            statusFlow.emit(Pair(true, i18n.tr(strings[23], access.name, access.id)))
        } catch (e: ToolboxException2) {
            Logger.c(e, strings[36])
            statusFlow.emit(Pair(false, i18n.tr(strings[28])))
        } catch (e: Throwable) {
            val message = e.message ?: strings[25]
            Logger.error(e, message)
            statusFlow.emit(Pair(false, i18n.tr(strings[0])))
            ErrorLog.failWith(message)
        }
    }

    /**
     * Throws through getAccount when the current account is empty or missing, which happens after
     * resetAccounts.
     */
    suspend fun loadCurrentAccount() {
        val session = HttpDownloader(settings)
        val s = settings.settings.accountSettings.currentAccount
        val account =
            getAccount(session, s)
        val requestJson = requestJson(session, account.tokens)
        // Example: fetching the same JSON twice emits changeFlow only after the first fetch.
        if (cachedAccounts != requestJson) {
            cachedAccounts = requestJson
            SignalAwaiter.await(changeFlow)
        }
    }

    /**
     * Clears the keychain secret, the settings map and the selection; changeFlow fires only if
     * cached data existed.
     */
    suspend fun resetAccounts() {
        DataDirectory.prepare(dataPath)
        settings.keychain.storeJsonSecret(strings[5], JsonUtils.emptyObject)
        settings.setAccounts(LinkedHashMap())
        settings.updateSettings { clearAccounts() }
        if (cachedAccounts.isNotEmpty()) {
            cachedAccounts = JsonUtils.emptyObject
            SignalAwaiter.await(changeFlow)
        }
    }

    /**
     * Selects the given account, renews it if needed and loads it; any failure puts back the
     * account that was selected before.
     */
    suspend fun removeAccount(str: String) {
        val previous = settings.settings.accountSettings.currentAccount
        settings.updateSettings { selectAccount(str) }
        val session = HttpDownloader(settings)
        try {
            val getAccount = getAccount(session, str)
            storeUserId(session, getAccount.tokens)
            loadCurrentAccount()
        } catch (e: Throwable) {
            // Go back to the previously selected account
            settings.updateSettings { restoreAccount(previous) }
        }
    }

    /**
     * Falls back to strings[20] when the request returns an ActionItem or reading the body throws.
     */
    private suspend fun fetchSecret(): String {
        val session = HttpDownloader(settings)
        val progress = storage.addTask(strings[12], ProgressMode.HIDDEN)
        val (result, body) = session.fetch(strings[8], null, 10240, progress)
        progress.complete()
        if (result !is ActionItem) {
            try {
                val decode = findAttributeValue(body)
                Logger.info("${strings[10]}$decode${strings[31]}")
                return decode
            } catch (e: Throwable) {
                Logger.c(e, e.message ?: strings[15])
            }
        }
        Logger.b(strings[7])
        return strings[20]
    }

    /**
     * Does nothing when the keychain holds no secret.
     */
    fun saveAccounts() {
        loadAccounts()?.let { settings.setAccounts(it) }
    }

    /**
     * Returns null when no secret is stored and an empty map when the secret is empty, so callers
     * can tell the two cases apart.
     */
    private fun loadAccounts(): MutableMap<String, AccessToken2>? {
        val secret = settings.keychain.lookupPassword(strings[5]) ?: return null
        if (secret.isEmpty()) {
            return LinkedHashMap()
        }
        val jsonObject = JsonUtils.json.parseToJsonElement(secret).jsonObject
        // LinkedHashMap from associate keeps the JSON key order.
        return jsonObject.entries.associate { it.key to JsonUtils.json.decodeFromJsonElement<AccessToken2>(it.value) }
            .toMutableMap()
    }

    companion object {
        // Encrypted string table, decoded once when the class is loaded.
        // Each source holds chunks; the first chunk length is given, every later one is the char before it.
        private val strings: Array<String> = Array(50) { "" }.also { table ->
            var index = 0
            // Each triple holds a source string, its first chunk length and the XOR key; decoded
            // entries fill the table in order across both sources.
            for ((source, firstLength, key) in listOf(Triple("", 40, 74), Triple("", 23, 67))) {
                var position = 0
                var length = firstLength
                while (true) {
                    table[index++] = decode(key, toChars(source.substring(position, position + length)))
                    position += length
                    if (position >= source.length) break
                    // After the first chunk, the character just past a chunk gives the next
                    // chunk's length and is skipped, so a chunk of length n starting at p is
                    // followed by its length character at p + n.
                    length = source[position].code
                    position++
                }
            }
        }

        /**
         * Decodes the bytes as UTF-8 and trims surrounding whitespace.
         */
        fun findAttributeValue(bytes: ByteArray): String = String(bytes, Charsets.UTF_8).trim()

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A chunk shorter than two characters has its first character XORed with 0x78 as well,
            // before the common decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x78).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters, so character i and character i + 7
                // share a mask.
                val mask = when (i % 7) {
                    0 -> 111
                    1 -> 50
                    2 -> 87
                    3 -> 94
                    4 -> 3
                    5 -> 12
                    else -> 120
                }
                // Each character is XORed with the key XOR the mask; for key 74 at i = 0 that is
                // 74 xor 111 = 37.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
