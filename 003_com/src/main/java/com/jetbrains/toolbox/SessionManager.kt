/*
 * Manages an account session: it builds a PKCE client, turns a redirect into a token, keeps per-id
 * entries in a keychain-held JSON root, and tracks a fetched state for listeners. initialize must
 * run before upgrade or any token refresh, because session is assigned only there. install,
 * refreshState and upgrade all reach stored entries through lookup, which refreshes an expired
 * token and writes the updated root back to the keychain and the item list. refreshState emits on
 * changeEvents only when the fetched state differs from cachedState. All literal text comes from a
 * table decoded once in the companion init.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import java.time.Instant
import org.tinylog.a.W7

class SessionManager(
    private val storage: RequestOptions,
    private val environment: ItemContext,
    private val directory: String = strings[4],
) {
    /**
     * Assigned only by initialize; upgrade and lookup test isInitialized and throw through
     * ErrorReporter before touching it.
     */
    private lateinit var session: PkceAuthClient
    /**
     * Last state seen by refreshState; compared with != so listeners hear only real changes.
     */
    private var cachedState = buildObject()

    /**
     * Carries the success flag and message produced by upgrade.
     */
    private val resultEvents = ChangeNotifier<Pair<Boolean, String>>()
    private val stateEvents = ChangeNotifier<Unit>()
    /**
     * Fired by clearState and refreshState whenever cachedState is replaced.
     */
    private val changeEvents = ChangeNotifier<Unit>()

    fun initialize() {
        // readCachedToken falls back to a fixed string on fetch or parse failure, so this step
        // does not throw.
        val currentVersion = readCachedToken()

        val updater = getDefaultValue()

        session = PkceAuthClient(
            currentVersion,
            updater,
            strings[43],
            AuthConfig.scopes,
            storage
        )
    }

    fun notifySession(handler: AbstractPackageHandler) {
        // Any failure is logged and swallowed, including the case where initialize has not run
        // yet.
        runCatching {
            handler.verifyInternal(session.buildAuthorizationUrl())
        }.onFailure {
            W7.c(it)
        }
    }

    /**
     * Wipes the storage directory, replaces the keychain root with an empty object, empties the
     * item list and resets state; listeners are notified only if cachedState was non-empty, so a
     * second call stays silent.
     */
    fun clearState() {
        Preferences.clearStorage(directory)

        environment.getKeychain().put(
            strings[62],
            buildObject()
        )

        environment.setItems(toJsonArray())
        environment.updateState(ResetAction)

        if (!isNullOrEmpty(cachedState)) {
            cachedState = buildObject()
            invokeWithUnit(changeEvents)
        }
    }

    fun install(id: String) {
        // Kept so a failed install can restore the previous selection.
        val priorId = environment.getState().currentId()

        // Written first because refreshState looks up whatever id the state currently holds.
        environment.updateState(TokenWriteAction(id))

        val fetcher = HttpFetcher(environment)

        try {
            val details = toElement(lookup(fetcher, id).a(strings[45]))

            store(fetcher, details)

            refreshState()
        } catch (t: Throwable) {
            environment.updateState(IdWriteAction(priorId))
        }
    }


    fun upgrade(redirect: String) {
        if (!this::session.isInitialized) {
            ErrorReporter.throwWrapped(
                strings[49]
            )
        }

        val fetcher = HttpFetcher(environment)

        try {
            // Order matters: the token is needed for the session request, and the root must be
            // updated before store and refreshState run.
            val token = session.handleRedirect(fetcher, redirect)
            val sessionInfo = sendSessionRequest(fetcher, token)
            val root = loadRootState()
            val code = sessionInfo.a(strings[33]).asString()
            val computedValue = sessionInfo.a(strings[22]).asString()
            // The entry keyed by code holds the token under the same key that lookup later reads
            // it from.
            root.c(code, objectOf(strings[53] to token, strings[23] to sessionInfo))
            environment.getKeychain().put(strings[62], root)
            environment.setItems(toArray(root))
            store(fetcher, token)
            // The current id becomes code before refreshState, which fetches state for the current
            // id.
            environment.updateState(StringWriteAction(code))
            refreshState()

            resultEvents.emit(true to "${strings[39]}$computedValue${strings[60]}$code)")
        } catch (error: Throwable) {
            // On failure, listeners receive false and the caller still gets the wrapped error.
            val detail = error.message ?: strings[31]
            W7.d(error, detail)
            resultEvents.emit(false to strings[2])
            ErrorReporter.throwWrapped(
                detail
            )
        }
    }

    /**
     * Resolves the current entry via lookup, refreshing its token if expired, then fetches state
     * with that token.
     */
    fun refreshState() {
        val fetcher = HttpFetcher(environment)
        val state = sendRequest(
            fetcher,
            toElement(
                lookup(
                    fetcher,
                    environment.getState().currentId()
                ).a(strings[53])
            )
        )

        if (cachedState != state) {
            cachedState = state
            invokeWithUnit(changeEvents)
        }
    }

    fun publishState() {
        val root = loadRootState()

        environment.setItems(toArray(root))
    }

    fun getResultEvents(): EventStream<Pair<Boolean, String>> {
        return resultEvents.getView()
    }

    fun getChangeEvents(): EventStream<Unit> {
        return changeEvents.getView()
    }

    /**
     * Builds the item list from each element of root, taking the object under strings[58] from
     * each.
     */
    private fun toArray(root: fR): fQ {
        return toJsonArray(
            root.map {
                toElement(
                    toElement(it).a(strings[58])
                )
            }
        )
    }

    /**
     * Joins two token fields with one space; for fields "x" and "y" the result is "x y". Every
     * authenticated fetch passes this string.
     */
    private fun formatEntry(token: fR): String {
        return "${token.a(strings[56]).asString()} ${token.a(strings[41]).asString()}"
    }

    /**
     * Throws for an empty id, an empty root or an id absent from root; otherwise returns the
     * entry, with its token refreshed if needed.
     */
    private fun lookup(fetcher: HttpFetcher, id: String): fR {
        if (id.isEmpty()) {
            ErrorReporter.throwWrapped(strings[10])
        }

        val root = loadRootState()

        if (isNullOrEmpty(root)) {
            ErrorReporter.throwWrapped(
                strings[29]
            )
        }

        if (!hasKey(root, id)) {
            ErrorReporter.throwWrapped(
                "${strings[14]}$id${strings[16]}"
            )
        }

        val entry = toElement(root.a(id))
        val token = toElement(entry.a(strings[53]))
        // A missing expiry reads as 0 and is therefore always treated as expired.
        val epochSeconds = asLong(token.a(strings[48]), 0)
        val epochSeconds2 = Instant.now().epochSecond

        // Uses <=, so a token whose expiry equals the current second, e.g. 1000 against 1000, is
        // refreshed.
        if (epochSeconds <= epochSeconds2) {
            W7.c("${strings[50]}$id${strings[42]}")

            if (!this::session.isInitialized) {
                ErrorReporter.throwWrapped(
                    strings[3]
                )
            }

            try {
                // The refreshed token replaces the entry's token, and the whole root is saved to
                // both the keychain and the item list.
                val newState = session.refreshToken(fetcher, token)
                entry.c(strings[53], newState)
                root.c(id, entry)
                environment.getKeychain().put(strings[62], root)
                environment.setItems(toArray(root))
            } catch (error: Throwable) {
                // The original error is kept as the cause.
                ErrorReporter.throwWrapped(
                    "${strings[55]}${error.message.orEmpty()}",
                    error
                )
            }
        }

        return entry
    }

    private fun loadRootState(): fR {
        val stored = environment.getKeychain().get(strings[15])
        return NodeCodec.fromString(stored)
    }

    private fun getBasePath(): String {
        return strings[51]
    }

    private fun sendRequest(
        fetcher: HttpFetcher,
        token: fR,
    ): fR {
        // The progress handle is removed before the error check, so the error path also clears it.
        val progress = storage.startProgress(strings[52], ProgressType.HIDDEN)

        val value = fetcher.fetch(getBasePath() + strings[35],
            null,
            -1,
            progress,
            formatEntry(token))
        val result = value.first
        val bytes = value.second
        progress.remove()
        if (result is ErrorResult) {
            ErrorReporter.throwWrapped(
                strings[1] + result.reason()
            )
        }
        return parseFromBytes(bytes, strings[9])
    }

    private fun sendSessionRequest(fetcher: HttpFetcher, token: fR): fR {
        val progress = storage.startProgress(strings[21], ProgressType.HIDDEN)
        val value = fetcher.fetch(
            "${session.getClientId()}${strings[34]}",
            null,
            -1,
            progress,
            formatEntry(token)
        )


        val result = value.first
        val bytes = value.second
        progress.remove()
        if (result is ErrorResult) {
            ErrorReporter.throwWrapped(
                strings[11] + result.reason()
            )
        }

        return parseFromBytes(bytes, strings[59])
    }

    /**
     * Succeeds only if the parsed response passes the field check; both error messages include the
     * raw bytes.
     */
    private fun fetchValue(fetcher: HttpFetcher, token: fR): String {
        val progress = storage.startProgress(strings[12], ProgressType.HIDDEN)
        val value = fetcher.fetch(
            getBasePath() + strings[0],
            null,
            -1,
            progress,
            formatEntry(token)
        )


        val result = value.first
        val bytes = value.second
        progress.remove()
        if (result is ErrorResult) {
            ErrorReporter.throwWrapped(
                "${strings[24]}${result.reason()}${strings[38]}$bytes"
            )
        }

        val response = parseFromBytes(bytes, strings[27])
        // Any value other than strings[28] in that field is rejected.
        if (response.a(strings[6]).t() != strings[28]) {
            ErrorReporter.throwWrapped(
                "${strings[17]}$bytes"
            )
        }

        return response.a(strings[44]).t()
    }

    /**
     * Saves the fetched value in the directory storage that clearState wipes.
     */
    private fun store(fetcher: HttpFetcher, token: fR) {
        val value = fetchValue(fetcher, token)
        Preferences.writeStorage(directory, value)
    }

    /**
     * Both the error result and a throwing conversion log and fall through to the fixed default at
     * the end.
     */
    private fun readCachedToken(): String {
        val fetcher = HttpFetcher(environment)
        val progress = storage.startProgress(strings[40], ProgressType.HIDDEN)
        val value = fetcher.fetch(
            strings[5],
            null,
            10240L,
            progress
        )

        val result = value.first
        val bytes = value.second
        progress.remove()
        if (result !is ErrorResult) {
            try {

                val licenseFileLines = findLicenseKey(bytes)
                W7.b("${strings[36]}$licenseFileLines${strings[20]}")

                return licenseFileLines
            } catch (error: Throwable) {
                val errorValue = error.message ?: strings[13]
                W7.c(error, errorValue)
            }
        }

        W7.c(strings[19])
        return strings[37]
    }

    private fun getDefaultValue(): String {
        return strings[8]
    }

    companion object {
        /**
         * Filled once in init; every index used above refers to this table.
         */
        private val strings: Array<String>

        init {
            // The table is kept as two encoded blocks; every entry after the first one is prefixed by its length
            val table = arrayOfNulls<String>(63)
            var count = 0
            var block = ""
            var key = 27
            var length = 21
            var position = 0
            var lastBlock = false
            // Each pass decodes one entry of the current length. If text remains, the next
            // character gives the next length. When a block ends, the loop switches once to the
            // second block with its own key and starting length, then stops.
            while (true) {
                table[count++] = decode(key, toChars(block.substring(position, position + length)))
                position += length
                if (position < block.length) {
                    length = block[position].code
                    position++
                    continue
                }
                if (lastBlock) {
                    break
                }
                block = ""
                key = 54
                length = 13
                position = 0
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * Converts the whole byte array as UTF-8, without trimming or splitting.
         */
        fun findLicenseKey(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)

        /**
         * A one-character entry gets an extra xor with 0x2c before the common decode.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2c).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with key xor a mask chosen by its index mod 7, so index 8 uses
         * the same mask as index 1. Interning lets equal results share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 3
                    1 -> 102
                    2 -> 100
                    3 -> 47
                    4 -> 100
                    5 -> 20
                    else -> 44
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
