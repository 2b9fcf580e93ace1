/*
 * Holds one mutable settings record in memory and mirrors it to a JSON file. The constructor loads
 * or rebuilds the record and writes it back at once. Each mutating method first takes a snapshot,
 * then edits the record, rewrites the whole file and emits the old/new pair to listeners reached
 * through getStateFlow. Agreement acceptance is stored as string keys built from a digest of the
 * agreement text and kept in the record's items list.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Keeps the settings state, persisted as JSON to a file.
 *
 * @param file location to read from / write into.
 * @param isInstall when `true`, a failed load falls back to an empty record without a timestamp.
 */
class AgreementStore(private val file: File, isInstall: Boolean) {
    /**
     * The single live record. Mutating methods edit it in place, so any snapshot must be taken
     * before the edit.
     */
    private var state: AppSettings2
    /**
     * Only notifyIfChanged emits this signal, and it does so before it rewrites url.
     */
    private val saveSignal = EventEmitter<Unit>()
    /**
     * Carries (old, new) snapshot pairs after each persisted change.
     */
    private val stateChanges = EventEmitter<Pair<AppSettings2, AppSettings2>>()



    /**
     * Acts only when url differs from table entry 1. In that case it signals, sets url to table
     * entry 0, persists the record and reports the change.
     */
    suspend fun notifyIfChanged() {
        if (state.url != STRINGS[1]) {
            saveSignal.emit(Unit)
            val oldState = decodeState()
            state.url = STRINGS[0]
            persist()
            val newState = decodeState()
            stateChanges.emit(Pair(oldState, newState))
        }
    }
    suspend fun replaceState(storageJson: JsonObject) {
        val oldState = decodeState()
        // Replaces the record as a whole. If decoding fails, the exception is thrown here, before
        // persist, so both the state and the file stay unchanged.
        state = JsonUtils.INSTANCE.getJson.decodeFromJsonElement(AppSettings2.serializer(), storageJson)
        persist()
        val newState = decodeState()
        stateChanges.emit(Pair(oldState, newState))
    }
    suspend fun setField(field: String, value: JsonElement) {
        val oldState = decodeState()
        // The edit happens in place on the live record, which is why oldState was copied first.
        state.applyField(field, value)
        persist()
        val newState = decodeState()
        stateChanges.emit(Pair(oldState, newState))
    }

    /**
     * Uses AppSettings2's own Json configuration, not the alternate one that persist writes with.
     */
    fun encodeState(): JsonObject =
        AppSettings2.json.encodeToJsonElement(AppSettings2.serializer(), state).jsonObject

    /**
     * Encoding and then decoding yields an independent copy, so a snapshot stays fixed after later
     * in-place edits to state.
     */
    fun decodeState(): AppSettings2 {
        val dump = encodeState()
        return AppSettings2.json.decodeFromJsonElement(AppSettings2.serializer(), dump)
    }

    /**
     * Hashes the UTF-8 bytes of the text with the algorithm named by table entry 2 and looks for
     * that key. Any change to the text, even in whitespace, gives a different key.
     */
    fun isAccepted(fullLicenseAgreementHtml: String): Boolean {
        val digest = MessageDigest.getInstance(STRINGS[2])
        digest.update(fullLicenseAgreementHtml.toByteArray(Charsets.UTF_8))
        val agreementKey = FileUtils.bytesToString(digest.digest())
        return state.items.any { it== agreementKey }
    }

    suspend fun acceptAgreement(fullLicenseAgreementHtml: String) {
        val oldState = decodeState()
        // Hashes with the algorithm named by table entry 5 and converts the result through
        // FileUtils.bytesToString.
        val digest = MessageDigest.getInstance(STRINGS[5])
        digest.update(fullLicenseAgreementHtml.toByteArray(Charsets.UTF_8))
        val agreementKey = FileUtils.bytesToString(digest.digest())
        state.items.add(agreementKey)
        persist()
        val newState = decodeState()
        stateChanges.emit(Pair(oldState, newState))
    }
    suspend fun recordAcceptance(accepted: Boolean, version: String) {
        val oldState = decodeState()
        // Accepting stores the version in description. Declining clears it to null.
        if (accepted) {
            state.description = version
        } else {
            state.description = null
        }
        persist()
        val newState = decodeState()
        stateChanges.emit(Pair(oldState, newState))
    }

    /**
     * Exposes the registry of stateChanges so callers can subscribe to (old, new) pairs.
     */
    fun getStateFlow() = stateChanges.getRegistry()


    /**
     * Overwrites the whole file on every call. An I/O error propagates to the caller after the
     * in-memory state has already changed.
     */
    private fun persist() {
        file.writeText(JsonUtils.INSTANCE.getAltJson.encodeToString(AppSettings2.serializer(), state))
    }

    init {
        state = runCatching {
            val raw = file.readText()
            // An empty file is treated like an unreadable one, so it takes the I/O fallback below
            // instead of going to the parser.
            if (raw.isEmpty()) throw IOException()
            JsonUtils.INSTANCE.getJson.decodeFromString(AppSettings2.serializer(), raw)
        }.getOrElse {
            when {
                // During install the record starts with no location, and the check below leaves it
                // null.
                isInstall -> AppSettings2(location = null)

                // A missing, empty or unreadable file gets the current time as its location.
                it is FileNotFoundException || it is IOException -> {
                    val epoch = Instant.now()
                    AppSettings2(
                        location = epoch.getJsonInstant(),
                    )
                }
                else -> {
                    // Any other failure, such as malformed JSON, takes the location from the
                    // parent directory's last-modified time. File.lastModified returns 0 when that
                    // time cannot be read, which gives the epoch.
                    val lastSeen = Instant.ofEpochMilli(file.parentFile.lastModified())
                    AppSettings2(
                        location = lastSeen.getJsonInstant(),
                    )
                }
            }
        }

        // A loaded record that lacks a location gets one from the directory's modification time,
        // except during install.
        if (state.location == null && !isInstall) {
            val legacy = Instant.ofEpochMilli(file.parentFile.lastModified())
            state.location = legacy.getJsonInstant()
        }

        // Writes the loaded or rebuilt record straight back in the persisted format. A write
        // failure throws out of the constructor.
        persist()

    }

    private companion object {
        // String constants, kept masked in the class and unmasked once on load.
        private val STRINGS: Array<String> = decodeTable()

        /**
         * Fills 13 slots in two passes, each with its own key and first segment length. The first
         * segment's length is given up front. After that, each segment is preceded by one char
         * whose code is the next segment's length.
         */
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(13)
            var count = 0
            var data = ""
            var length = data.length
            var size = '\t'.code
            var pos = -1
            var key = 59
            var last = false
            while (true) {
                pos++
                table[count++] = decode(key, unmask(data.substring(pos, pos + size)))
                pos += size
                if (pos < length) {
                    size = data[pos].code
                    continue
                }
                if (last) break
                data = ""
                length = data.length
                size = '\u0018'.code
                pos = -1
                key = 96
                last = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only single-char segments get this extra XOR. Longer segments pass through
                // unchanged.
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }
            return chars
        }

        /**
         * XORs each char with the key combined with a mask that cycles through seven values by
         * position, then interns the result.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 101
                    1 -> 117
                    2 -> 39
                    3 -> 11
                    4 -> 33
                    5 -> 27
                    else -> 62
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
