/*
 * Manages signed-in accounts: it logs in from a redirect URL, refreshes expired credentials,
 * persists the account map to the keychain and settings, and fetches profile, user id and JSON
 * data over authenticated requests. One lazily started auth client, shared by every method,
 * supplies the auth URL, token refresh, redirect handling and client id. Most flows go through
 * obtainAccount, which returns the stored entry or refreshes it, and then call storeUserId and
 * syncAccountState. Callers watch getStatusFlow for login results and getUpdateFlow for changes to
 * the last fetched JSON. Failures are raised through ErrorReporter.show, which does not return:
 * the code after each check relies on the checked value being non-null.
 */
package com.jetbrains.toolbox

import c.a.CoroutineStart
import c.a.Cv
import c.a.Deferred
import c.a.GlobalScope
import c.a.async
import c.b.e.JsonObject
import c.b.e.jsonObject
import com.jetbrains.toolbox.model.AccountEntry
import com.jetbrains.toolbox.model.AccountInfo
import com.jetbrains.toolbox.model.Credentials
import org.tinylog.kotlin.Logger

class ChannelManager(
    private val secureStorage: ErrorReporter2,
    private val settings: SettingsManager,
    private val hostName: String = strings[16],
) {
    /**
     * Because of CoroutineStart.LAZY, the auth client is built only when something first awaits
     * it, and every later await reuses that same result.
     */
    private val authService: Deferred<AuthClient> = GlobalScope.async(
        Cv.c(),
        CoroutineStart.LAZY,
        JBAccountLoader(this),
    )
    /**
     * Holds the JSON from the last successful requestJson; a signal goes to updateFlow only when
     * this value changes.
     */
    private var lastJson = EmptyJson.empty()
    private val statusFlow = EventChannel<Pair<Boolean, String>>()
    private val reloadFlow = EventChannel<Unit>()
    private val updateFlow = EventChannel<Unit>()

    /**
     * Any failure, whether building the auth client or opening the URL, is logged and swallowed,
     * so the caller never sees it.
     */
    suspend fun publishToken(osIntegrationManager: BaseInstaller) {
        try {
            osIntegrationManager.openUrl(authService.await().buildAuthUrl())
        } catch (it: Throwable) {
            Logger.c(it)
        }
    }

    /**
     * Clears the state file, the stored secret, the account map and the settings values. The
     * update signal is sent only if cached JSON existed, so a second reset in a row emits nothing.
     */
    suspend fun resetState() {
        StateFiles.delete(hostName)
        settings.keychain.storeSecret(strings[27], EmptyJson.empty())
        settings.setAccounts(linkedMapOf())
        settings.update(ValueClearer)
        if (!lastJson.isEmpty()) {
            lastJson = EmptyJson.empty()
            ChannelUtils.send(updateFlow)
        }
    }

    /**
     * Remembers the currently selected id, so that if fetching or syncing the new account fails,
     * that selection can be written back.
     */
    suspend fun logout(account: String) {
        val s = settings.snapshot().keychain.selectedId

        settings.update(StringValueWriter(account))

        val session = HttpFetcher(settings)
        try {
            val entry = obtainAccount(session, account)
            storeUserId(session, entry.credentials)
            syncAccountState()
        } catch (it: Throwable) {
            settings.update(ValueWriter(s))
        }
    }

    /**
     * Returns the stored entry unchanged unless it has expired or forceRenew is set; otherwise it
     * refreshes the credentials with the refresh token and persists them.
     */
    suspend fun obtainAccount(
        session: HttpFetcher,
        account: String,
        forceRenew: Boolean = false,
    ): AccountEntry {
        if (account.isEmpty()) {
            ErrorReporter.show(strings[10])
        }

        val map = loadAccounts()
        if (map == null) {
            ErrorReporter.show(strings[19])
        }
        if (map.isEmpty()) {
            ErrorReporter.show(strings[38])
        }

        val existing = map[account]
        if (existing == null) {
            ErrorReporter.show(strings[21] + account + strings[4])
        }

        // An entry that is still valid and not forced comes back with no network call.
        if (!existing.isExpired() && !forceRenew) return existing

        Logger.b(strings[25] + account + strings[33])

        val refreshToken = existing.credentials.refreshToken
        if (refreshToken == null) {
            ErrorReporter.show(strings[35])
        }

        // The refreshed map is written to both the keychain and settings before the expiry check,
        // so a refresh that yields already expired credentials is still saved. An exception from
        // that check is also caught below and reported again with the refresh failure prefix.
        try {
            val newCredentials = authService
                .await()
                .refreshToken(session, refreshToken)
            val updated = existing.copy(credentials = newCredentials)
            map[account] = updated
            settings.keychain.storePassword(
                strings[27],
                MapEncoder.encode(map),
            )
            settings.setAccounts(map)
            if (updated.isExpired()) {
                ErrorReporter.show(
                    strings[39] +
                        newCredentials.expiresAt +
                        strings[46],
                )
            }
            return updated
        } catch (it: Throwable) {
            ErrorReporter.show(strings[13] + (it.message ?: ""), it)
        }
    }

    /**
     * Returns null when nothing is stored and an empty map for an empty string. Otherwise it
     * parses one JSON object whose values each decode to an AccountEntry, and the map keeps the
     * stored key order.
     */
    private fun loadAccounts(): MutableMap<String, AccountEntry>? {
        val s = settings.keychain.loadPassword(strings[7]) ?: return null
        if (s.isEmpty()) return LinkedHashMap()

        return EmptyJson.json()
            .parseToJsonElement(s)
            .jsonObject
            .entries
            .associate {
                it.key to EmptyJson
                    .json()
                    .decodeFromJsonElement(AccountEntry.serializer(), it.value)
            }
            .toMutableMap()
    }

    /**
     * Exchanges the redirect URL for tokens, loads the profile, then adds or replaces the entry
     * under its id. The entry is persisted before it is selected and synced.
     */
    suspend fun loginWithUrl(protocolUrl: String) {
        val session = HttpFetcher(settings)
        try {
            val tokens = authService.await().handleRedirect(session, protocolUrl)
            val info = fetchProfile(session, tokens)

            val entry = AccountEntry(info, tokens)
            val map = loadAccounts() ?: linkedMapOf()
            map[entry.id] = entry
            settings.keychain.storePassword(
                strings[27],
                MapEncoder.encode(map),
            )
            settings.setAccounts(map)

            storeUserId(session, tokens)
            settings.update(SettingsApplier(entry))
            syncAccountState()
            statusFlow.send(
                Pair(
                    true,
                    i18n.tr(
                        strings[20],
                        entry.name,
                        entry.id,
                    ),
                ),
            )
        } catch (it: ServerException) {
            // A ServerException only sends a failure status and returns normally. This catch must
            // come before the Throwable one, or it would never run.
            Logger.c(it, strings[1])
            statusFlow.send(
                Pair(
                    false,
                    i18n.tr(strings[36]),
                ),
            )
        } catch (it: Throwable) {
            // Any other failure sends a failure status first and is then raised again through
            // show, so the caller still sees it.
            val message = it.message ?: strings[41]
            Logger.error(it, message)
            statusFlow.send(
                Pair(
                    false,
                    i18n.tr(strings[11]),
                ),
            )
            ErrorReporter.show(message)
        }
    }

    /**
     * Uses the selected account, refreshing it if it has expired, and compares the new JSON
     * structurally with the cached one, so an identical response sends no update.
     */
    suspend fun syncAccountState() {
        val session = HttpFetcher(settings)
        val entry = obtainAccount(session, settings.snapshot().keychain.selectedId)
        val json = requestJson(session, entry.credentials)
        if (lastJson != json) {
            lastJson = json
            ChannelUtils.send(updateFlow)
        }
    }

    /**
     * Copies the keychain map into settings. When nothing is stored, settings are left as they
     * are.
     */
    fun persistAccounts() {
        val map = loadAccounts()
        if (map != null) {
            settings.setAccounts(map)
        }
    }

    fun getStatusFlow(): ChannelFlow<Pair<Boolean, String>> {
        return statusFlow.asFlow()
    }

    fun getUpdateFlow(): ChannelFlow<Unit> {
        return updateFlow.asFlow()
    }

    /**
     * Joins the token type and access token with one space, e.g. type "Bearer" and token "abc"
     * give "Bearer abc".
     */
    private fun formatAuthHeader(tokens: Credentials): String {
        return "" + tokens.tokenType + ' ' + tokens.accessToken
    }

    internal suspend fun requestJson(
        session: HttpFetcher,
        tokens: Credentials,
    ): JsonObject {
        val reporter = secureStorage.startReporter(
            strings[47],
            Priority.HIDDEN,
        )
        val url = getCacheKey() + strings[26]
        val (result, bytes) = session.fetchWithAuth(
            requestUrl = url,
            destinationDir = null,
            maxBytes = -1L,
            progress = reporter,
            authHeader = formatAuthHeader(tokens),
        )
        // The reporter is completed before the result is checked, so a DownloadError result still
        // closes it.
        reporter.complete()
        if (result is DownloadError) {
            ErrorReporter.show(strings[15] + result.reason)
        }
        return parseJson(bytes, strings[18])
    }

    internal suspend fun fetchProfile(
        session: HttpFetcher,
        tokens: Credentials,
    ): AccountInfo {
        val reporter = secureStorage.startReporter(
            strings[31],
            Priority.HIDDEN,
        )
        // The profile URL is built from the auth client's clientId, unlike the other two requests,
        // which start from getCacheKey.
        val url = authService.await().clientId + strings[45]
        val (result, bytes) = session.fetchWithAuth(
            requestUrl = url,
            destinationDir = null,
            maxBytes = -1L,
            progress = reporter,
            authHeader = formatAuthHeader(tokens),
        )
        reporter.complete()
        if (result is DownloadError) {
            ErrorReporter.show(strings[44] + result.reason)
        }
        // The body is decoded as UTF-8 text and parsed straight into AccountInfo.
        return EmptyJson
            .json()
            .decodeFromString(
                AccountInfo.serializer(),
                bytes.toString(Charsets.UTF_8),
            )
    }

    internal suspend fun fetchUserId(
        session: HttpFetcher,
        tokens: Credentials,
    ): String {
        val reporter = secureStorage.startReporter(
            strings[5],
            Priority.HIDDEN,
        )
        val url = getCacheKey() + strings[17]
        val (result, bytes) = session.fetchWithAuth(
            requestUrl = url,
            destinationDir = null,
            maxBytes = -1L,
            progress = reporter,
            authHeader = formatAuthHeader(tokens),
        )
        reporter.complete()
        if (result is DownloadError) {
            ErrorReporter.show(
                strings[29] +
                    result.reason +
                    strings[32] +
                    bytes,
            )
        }
        val json = parseJson(bytes, strings[49])
        // The response is accepted only when one field equals the expected constant; the id is
        // then read from another field.
        if (contentOf(json[strings[43]]) != strings[48]) {
            ErrorReporter.show(strings[37] + bytes)
        }
        return contentOf(json[strings[12]])
    }

    internal suspend fun storeUserId(
        session: HttpFetcher,
        tokens: Credentials,
    ) {
        val userId = fetchUserId(session, tokens)
        // The id is saved per hostName, and resetState deletes the same file.
        StateFiles.write(hostName, userId)
    }

    /**
     * Makes an unauthenticated fetch capped at 10L * 1024L = 10240 bytes. An error result or a
     * decoding failure is logged and gives the fallback constant instead, so this method does not
     * throw from decoding.
     */
    internal suspend fun fetchCode(): String {
        val session = HttpFetcher(settings)
        val reporter = secureStorage.startReporter(
            strings[40],
            Priority.HIDDEN,
        )
        val (result, bytes) = session.fetchWithAuth(
            requestUrl = strings[24],
            destinationDir = null,
            maxBytes = 10L * 1024L,
            progress = reporter,
        )
        reporter.complete()
        if (result !is DownloadError) {
            try {
                val s = decodeBytes(bytes)
                Logger.info(strings[22] + s + strings[9])
                return s
            } catch (it: Throwable) {
                Logger.c(
                    it,
                    it.message ?: strings[28],
                )
            }
        }
        Logger.b(strings[34])
        return strings[2]
    }

    /**
     * Base for the requestJson and fetchUserId URLs.
     */
    private fun getCacheKey(): String {
        return strings[3]
    }

    private fun getHostName(): String {
        return strings[23]
    }

    companion object StringDecoder {
        private val strings: Array<String>

        // Unpacks the two length-prefixed, xor-encoded string tables
        init {
            // Each pass decodes one chunk whose length comes from the character just before it,
            // reading the first chunk with a preset length. When the first table runs out, the
            // loop switches to the second table with its own key and first length, and it stops
            // when the second table runs out.
            val decoded = arrayOfNulls<String>(50)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = 15
            var pos = -1
            var key = 87
            var lastTable = false
            while (true) {
                pos++
                decoded[count++] = xorDecode(key, toXorChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < packedLength) {
                    chunkLength = packed[pos].code
                } else if (lastTable) {
                    break
                } else {
                    lastTable = true
                    packed = ""
                    packedLength = packed.length
                    chunkLength = 2
                    pos = -1
                    key = 94
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /**
         * Decodes the bytes as UTF-8 and trims surrounding whitespace.
         */
        fun decodeBytes(bytes: ByteArray): String = String(bytes, Charsets.UTF_8).trim()

        private fun toXorChars(encoded: String): CharArray {
            val arr = encoded.toCharArray()
            if (arr.size < 2) {
                arr[0] = ((arr[0].code xor 0x4A).toChar())
            }
            return arr
        }

        /**
         * Each character is XORed with the key combined with a mask chosen by its index modulo 7,
         * so index 8 uses the same mask as index 1. Results are interned.
         */
        private fun xorDecode(
            key: Int,
            arr: CharArray,
        ): String {
            val len = arr.size
            for (i in 0..<len) {
                val mask =
                    when (i % 7) {
                        0 -> 0x4A
                        1 -> 0x7C
                        2 -> 0x05
                        3 -> 0x07
                        4 -> 0x62
                        5 -> 0x3C
                        else -> 0x4A
                    }
                arr[i] = ((arr[i].code xor (key xor mask)).toChar())
            }
            return String(arr).intern()
        }
    }
}
