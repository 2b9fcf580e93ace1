/*
 * Manages sign-in state for accounts. An authorization code is exchanged through OAuthClient, and
 * a profile is fetched with the new token data. Each account's token data and profile are stored
 * in the keychain under its account id, and expired tokens are refreshed on demand. refresh
 * fetches from a fixed endpoint using the active account's token and tells stateChanges listeners
 * when the result differs from the cached token. createSession must run before authenticate and
 * before any expired token is refreshed. The settings state's activeAccount selects which stored
 * record refresh and login use.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.time.Instant
import org.tinylog.a.W9

/**
 * storage registers the hidden tasks that each network call runs under; storageKey names the
 * CredentialStore slot that saveData writes and initialize deletes.
 */
open class TokenManager(private val storage: TaskTracker, private val settings: SettingsManager, private val storageKey: String = strings[58]) {

    /**
     * Both authenticate and resolveToken check isInitialized and throw through ErrorThrower when
     * createSession has not run yet.
     */
    private lateinit var session : OAuthClient
    /**
     * Cache of the last refresh result; refresh and initialize compare against it so stateChanges
     * fire only when the value actually changes.
     */
    private var token: fR = JsonKt.newObject()
    /**
     * Each event is a success flag and a message, emitted only by authenticate.
     */
    private val loginResults = ListenerRegistry<Pair<Boolean, String>>()
    private val loginEvents = ListenerRegistry<Unit>()
    private val stateChanges = ListenerRegistry<Unit>()

    fun createSession() {
        // loadStoredSession performs a blocking fetch but falls back to a default string instead
        // of throwing, so a network failure there does not stop the session from being created.
        session = OAuthClient(loadStoredSession(), getSessionName(), strings[8], OAuthDefaults.scopes, storage)
    }

    fun notifySession(updater: BaseUpdater) {
        try {
            // Any Throwable is caught here, including the one from reading session before
            // createSession.
            updater.logIfUnknown(session.describe())
        } catch (e: Throwable) {
            W9.i.c(e)
        }
    }

    fun initialize() {
        // Wipes every stored trace of a login: the credential slot, a keychain entry, the settings
        // entries and the active account id.
        CredentialStore.delete(storageKey)
        settings.getKeychain().store(strings[32], JsonKt.newObject())
        settings.loadEntries(JsonKt.newObject())
        settings.modifyState { it.copy(activeAccount = "") }
        // stateChanges fire only if a token was cached, so a second call in a row fires nothing.
        if (!JsonKt.isNullOrEmpty(token)) {
            token = JsonKt.newObject()
            Cleaner.fire(stateChanges)
        }
    }

    fun login(accountId: String) {
        val previousAccount = settings.getState().activeAccount
        // The new id must be set before refresh runs, because refresh reads the active account
        // from settings; previousAccount lets the catch restore it.
        settings.modifyState { it.copy(activeAccount = accountId) }
        val fetcher = HttpFetcher(settings)
        try {
            // The field passed to saveData differs from the one refresh reads, though both come
            // from the same account record; resolveToken may refresh and persist an expired token
            // first.
            saveData(fetcher, JsonKt.toObject(resolveToken(fetcher, accountId).a(strings[50])))
            refresh()
        } catch (e: Throwable) {
            // Failures are swallowed after the rollback, so callers of login never see an
            // exception.
            settings.modifyState { it.copy(activeAccount = previousAccount) }
        }
    }

    fun authenticate(code: String) {
        if (!::session.isInitialized) {
            ErrorThrower.throwWrapped(strings[40])
        }
        val fetcher = HttpFetcher(settings)
        try {
            // Order matters: the profile request needs the fresh token data, the profile supplies
            // the account id used as the storage key, and activeAccount is set just before refresh
            // reads it.
            val tokenData = session.requestToken(fetcher, code)
            val profile = requestRefresh(fetcher, tokenData)
            val state = loadState()
            val accountId = JsonKt.getString(profile.a(strings[15]))
            val accountName = JsonKt.getString(profile.a(strings[10]))
            // Each stored account record pairs the token data with the profile under two fixed
            // keys; resolveToken later reads the token part back.
            state.c(accountId, JsonKt.objectOf(strings[25] to tokenData, strings[26] to profile))
            settings.getKeychain().store(strings[54], state)
            settings.loadEntries(state)
            saveData(fetcher, tokenData)
            settings.modifyState { it.copy(activeAccount = accountId) }
            refresh()
            loginResults.notifyListeners(true to StringBuilder().append(strings[45]).append(accountName).append(strings[21]).append(accountId).append(')').toString())
        } catch (e: Throwable) {
            val message = e.message ?: strings[14]
            W9.i.d(e, message)
            loginResults.notifyListeners(false to strings[19])
            ErrorThrower.throwWrapped(message)
        }
    }

    fun refresh() {
        val fetcher = HttpFetcher(settings)
        // Throws through resolveToken when no account is active or the active id is not stored.
        val updated = encryptRequest(fetcher, JsonKt.toObject(resolveToken(fetcher, settings.getState().activeAccount).a(strings[25])))
        if (token != updated) {
            token = updated
            Cleaner.fire(stateChanges)
        }
    }

    fun persistState() {
        // Reloads the settings entries from the keychain copy, the same step authenticate and
        // resolveToken take after writing it.
        val state = loadState()
        settings.loadEntries(state)
    }

    fun getLoginResults() : Observable<Pair<Boolean, String>> {
        return loginResults.getView()
    }

    fun getStateChanges() : Observable<Unit> {
        return stateChanges.getView()
    }

    /**
     * Joins two fields of the token data with a single space; fields "X" and "Y" give "X Y", which
     * every request below sends as its authorization value.
     */
    private fun buildAuthorization(tokenData: fR): String {
        val builder = StringBuilder()
        builder.append(JsonKt.getString(tokenData.a(strings[12])))
        builder.append(' ')
        builder.append(JsonKt.getString(tokenData.a(strings[60])))
        return builder.toString()
    }

    /**
     * Validates in order: an empty id, then an empty store, then an unknown id, and each failure
     * throws before any expiry check.
     */
    private fun resolveToken(fetcher: HttpFetcher, accountId: String): fR {
        if (accountId.isEmpty()) {
            ErrorThrower.throwWrapped(strings[24])
        }
        val accounts = loadState()
        if (JsonKt.isNullOrEmpty(accounts)) {
            ErrorThrower.throwWrapped(strings[4])
        }
        if (!JsonKt.containsKey(accounts, accountId)) {
            ErrorThrower.throwWrapped(StringBuilder().append(strings[36]).append(accountId).append(strings[28]).toString())
        }
        val account = JsonKt.toObject(accounts.a(accountId))
        val tokenData = JsonKt.toObject(account.a(strings[25]))
        // A missing expiry reads as 0, so such a token always counts as expired; with expiresAt
        // 1000 and now 1000 it also refreshes, because the test is <=.
        val expiresAt = JsonKt.getLongFromInt(tokenData.a(strings[29]), 0)
        val instant = Instant.now()
        if (expiresAt <= instant.epochSecond) {
            W9.i.c(StringBuilder().append(strings[17]).append(accountId).append(strings[16]).toString())
            if (!::session.isInitialized) {
                ErrorThrower.throwWrapped(strings[52])
            }
            try {
                // The refreshed token data replaces the old entry, and the whole accounts object
                // is written back so the keychain and settings stay in step.
                val refreshed = session.refresh(fetcher, tokenData)
                account.c(strings[25], refreshed)
                accounts.c(accountId, account)
                settings.getKeychain().store(strings[54], accounts)
                settings.loadEntries(accounts)
            } catch (e: Throwable) {
                val builder = StringBuilder().append(strings[46])
                val message = e.message ?: ""
                // The original exception is passed along as the cause.
                ErrorThrower.throwWrapped(builder.append(message).toString(), e)
            }
        }
        // Returns the full account record, not just the token data; callers pick the field they
        // need.
        return account
    }

    private fun encryptRequest(fetcher: HttpFetcher, tokenData: fR): fR {
        val task = storage.register(strings[23], Priority.HIDDEN)
        val response = fetcher.fetch(StringBuilder().append(getEndpoint()).append(strings[34]).toString(), null as String?, -1L, task, buildAuthorization(tokenData))
        val status = response.first
        val body = response.second
        // The task is unregistered before the status check, so it is released on a DownloadError
        // too.
        task.unregister()
        if (status is DownloadError) {
            ErrorThrower.throwWrapped(StringBuilder().append(strings[11]).append(status.getError()).toString())
        }
        return FileUtils.parseBytes(body, strings[42])
    }

    private fun requestRefresh(fetcher: HttpFetcher, tokenData: fR): fR {
        val task = storage.register(strings[1], Priority.HIDDEN)
        val builder = StringBuilder()
        builder.append(session.getClientId())
        // The URL starts with the session's client id, so this needs an initialized session.
        val response = fetcher.fetch(builder.append(strings[13]).toString(), null as String?, -1L, task, buildAuthorization(tokenData))
        val status = response.first
        val body = response.second
        task.unregister()
        if (status is DownloadError) {
            ErrorThrower.throwWrapped(StringBuilder().append(strings[48]).append(status.getError()).toString())
        }
        return FileUtils.parseBytes(body, strings[57])
    }

    private fun requestData(fetcher: HttpFetcher, tokenData: fR): String {
        val task = storage.register(strings[9], Priority.HIDDEN)
        val response = fetcher.fetch(StringBuilder().append(getEndpoint()).append(strings[35]).toString(), null as String?, -1L, task, buildAuthorization(tokenData))
        val status = response.first
        val body = response.second
        task.unregister()
        if (status is DownloadError) {
            // The error message includes the raw response body.
            ErrorThrower.throwWrapped(StringBuilder().append(strings[7]).append(status.getError()).append(strings[56]).append(body).toString())
        }
        val result = FileUtils.parseBytes(body, strings[61])
        // The response must carry an expected value in one field before the string in another
        // field is returned.
        if (result.a(strings[39]).t() != strings[20]) {
            ErrorThrower.throwWrapped(StringBuilder().append(strings[30]).append(body).toString())
        }
        val value = result.a(strings[49]).t()
        return value
    }

    private fun saveData(fetcher: HttpFetcher, tokenData: fR) {
        // Stores the string returned by requestData under storageKey, replacing whatever
        // initialize would clear.
        CredentialStore.save(storageKey, requestData(fetcher, tokenData))
    }

    private fun loadStoredSession(): String {
        val fetcher = HttpFetcher(settings)
        val task = storage.register(strings[27], Priority.HIDDEN)
        val response = fetcher.fetch(strings[37], null as String?, 10240L, task)
        val status = response.first
        val body = response.second
        task.unregister()
        if (status !is DownloadError) {
            try {
                // On a successful download the parsed result is the session's first argument; a
                // parse error falls through to the default below.
                val parsed = LicenseXmlParser.parseLicenseXml(body)
                W9.i.b(StringBuilder().append(strings[53]).append(parsed).append(strings[51]).toString())
                return parsed
            } catch (e: Throwable) {
                var message = e.message
                if (message == null) {
                    message = strings[2]
                }
                W9.i.c(e, message)
            }
        }
        W9.i.c(strings[31])
        // Fallback used both on a DownloadError and on a parse failure.
        return strings[5]
    }

    private fun getSessionName(): String {
        return strings[41]
    }

    private fun getEndpoint(): String {
        return strings[44]
    }

    private fun loadState(): fR {
        // The same keychain key is written by authenticate and resolveToken, so this reads their
        // latest copy.
        return TreeSerializer.serializer.parseString(settings.getKeychain().read(strings[54]))
    }

    companion object {
        /**
         * Built once when the class loads; every constant string in this class is read from this
         * table.
         */
        private val strings: Array<String> = buildStrings()

        // Decodes the string table: each chunk is prefixed by its length and decoded with a per-segment key.
        @Suppress("UNCHECKED_CAST")
        private fun buildStrings(): Array<String> {
            // The table has 62 slots, filled in encounter order by count.
            val decoded = arrayOfNulls<String>(62)
            var count = 0
            var encoded = ""
            var encodedLength = encoded.length
            var chunkLength = '\u0013'
            var position = -1
            // Each chunk is preceded by a char giving its length. The first segment's chunks
            // decode with key 9; when it runs out, the second segment is read with key 92 under
            // stage 0 until it ends too.
            outer@ while (true) {
                var key = 9
                position++
                var chunk = encoded.substring(position, position + chunkLength.code)
                var stage = -1
                while (true) {
                    val value = decodeString(key, toXorChars(chunk))
                    if (stage == 0) {
                        decoded[count++] = value
                        position += chunkLength.code
                        if (position >= encodedLength) {
                            break@outer
                        } else {
                            chunkLength = encoded[position]
                        }
                    } else {
                        decoded[count++] = value
                        position += chunkLength.code
                        if (position < encodedLength) {
                            chunkLength = encoded[position]
                            break
                        }
                        // Switches to the second segment and restarts its position before the
                        // first chunk is read.
                        encoded = ""
                        encodedLength = encoded.length
                        chunkLength = '\u000c'
                        position = -1
                    }
                    key = 92
                    position++
                    chunk = encoded.substring(position, position + chunkLength.code)
                    stage = 0
                }
            }
            return decoded as Array<String>
        }

        /**
         * Each char is XORed with key xor a mask picked by index mod 7; at index 8 the mask is 98,
         * and with key 9 the char is XORed with 107.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var index = 0
            while (index < length) {
                val ch = chars[index]
                val mask: Int = when (index % 7) {
                    0 -> 27
                    1 -> 98
                    2 -> 114
                    3 -> 74
                    4 -> 124
                    5 -> 30
                    else -> 120
                }
                chars[index] = (ch.code xor (key xor mask)).toChar()
                ++index
            }
            // The result is interned, so equal strings share one instance.
            return (String(chars) as java.lang.String).intern()
        }

        private fun toXorChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Single-char chunks get an extra XOR with 0x78 before decodeString; longer chunks
            // pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x78).toChar()
            }
            return chars
        }
    }
}
