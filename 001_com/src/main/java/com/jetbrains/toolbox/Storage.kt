/*
 * Keeps application settings in memory and mirrors them to a JSON file. The constructor reads and
 * decodes the file, falling back to fresh settings when that fails. init then fills a missing
 * install path and writes the file back at once. Every mutating method follows the same order:
 * copy via readState, change state, save, copy again, then dispatch the before/after pair that
 * stateChangesFlow exposes. License acceptance is kept as digests of the agreement text plus an
 * accepted version.
 */
package com.jetbrains.toolbox

import c.b.e.JsonElement
import c.b.e.JsonObject
import c.b.e.jsonObject
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant

class Storage(
    private val storageFile: File,
    isInstall: Boolean,
) {
    private var state = try {
        storageFile.readText().let {
            if (it.isEmpty()) {
                // An empty file is turned into an IOException, so it takes the same fallback as a
                // missing file.
                throw IOException()
            }
            json.decodeFromString(AppSettings.serializer(), it)
        }
    } catch (e: Throwable) {
        // In install mode, installPath stays null. Otherwise a missing or unreadable file
        // (FileNotFoundException is an IOException) gets the current time. Any other failure, such
        // as bad JSON, gets the parent directory's modification time.
        if (isInstall) {
            AppSettings(installPath = null)
        } else when (e) {
            is FileNotFoundException, is IOException -> AppSettings(
                installPath = Instant.now().formatInstant()
            )
            else -> {
                val instant = Instant.ofEpochMilli(storageFile.parentFile.lastModified())
                AppSettings(
                    installPath = instant.formatInstant()
                )
            }
        }
    }

    private val stateSignal = StateHolder<Unit>()
    private val stateChanges = StateHolder<Pair<AppSettings, AppSettings>>()

    init {
        if (state.installPath == null && !isInstall) {
            val instant = Instant.ofEpochMilli(storageFile.parentFile.lastModified())
            state.installPath = instant.formatInstant()
        }
        // This rewrites the file even when it was read fine, so a fallback replaces content that
        // failed to decode.
        save()
    }

    suspend fun refresh() {
        if (state.currentMarker == strings[11]) {
            return
        }
        // stateSignal fires before the previous snapshot is taken, and only when the early return
        // above was skipped.
        stateSignal.dispatch(Unit)
        val previousState = readState()
        state.marker = strings[0]
        save()
        val newState = readState()
        stateChanges.dispatch(previousState to newState)
    }

    suspend fun replaceState(storageJson: JsonObject) {
        val previousState = readState()
        // If decoding throws, the state, the file and stateChanges are all left untouched.
        state = json.decodeFromJsonElement(AppSettings.serializer(), storageJson)
        save()
        val newState = readState()
        stateChanges.dispatch(previousState to newState)
    }

    suspend fun setStateValue(field: String, value: JsonElement) {
        val previousState = readState()
        state.applyField(field, value)
        save()
        val newState = readState()
        stateChanges.dispatch(previousState to newState)
    }

    fun toJson(): JsonObject = AppSettings.json.encodeToJsonElement(AppSettings.serializer(), state).jsonObject

    /**
     * Round-trips through JSON to yield a separate AppSettings, so the before/after pairs never
     * alias the live mutable state.
     */
    fun readState(): AppSettings = AppSettings.json.decodeFromJsonElement(AppSettings.serializer(), toJson())

    fun isLicenseAccepted(fullLicenseAgreementHtml: String): Boolean {
        val digest: MessageDigest = MessageDigest.getInstance(strings[9])
        digest.update(fullLicenseAgreementHtml.toByteArray())
        val hash = digest.digest().bytesToString()
        return state.acceptedLicenses.any { it == hash }
    }

    suspend fun acceptLicense(fullLicenseAgreementHtml: String) {
        val previousState = readState()
        val digest: MessageDigest = MessageDigest.getInstance(strings[2])
        digest.update(fullLicenseAgreementHtml.toByteArray())
        state.acceptedLicenses.add(digest.digest().bytesToString())
        save()
        val newState = readState()
        stateChanges.dispatch(previousState to newState)
    }

    suspend fun setLicenseAccepted(accepted: Boolean, version: String) {
        val previousState = readState()
        if (accepted) {
            state.acceptedLicenseVersion = version
        } else {
            state.acceptedLicenseVersion = null
        }
        save()
        val newState = readState()
        stateChanges.dispatch(previousState to newState)
    }

    private fun save() {
        storageFile.writeText(
            lenientJson.encodeToString(AppSettings.serializer(), state),
        )
    }

    companion object {
        // Each blob holds length-prefixed chunks; the first chunk's length is fixed.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(13).also { table ->
            var count = 0
            // Walks each blob in chunks. The first chunk is 9 chars, and each later length is the
            // code of the char just after the previous chunk; for example, code 4 at index 9 gives
            // a chunk spanning indices 10 to 13. Results fill the table in order.
            for ((blob, key) in listOf("" to 96, "" to 69)) {
                var index = 0
                var length = 9
                while (true) {
                    table[count++] = decode(key, unmask(blob.substring(index, index + length)))
                    index += length
                    if (index >= blob.length) {
                        break
                    }
                    length = blob[index].code
                    index++
                }
            }
        } as Array<String>

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 71
                    1 -> 100
                    2 -> 65
                    3 -> 57
                    4 -> 76
                    5 -> 71
                    else -> 26
                }
                // Each char is XORed with the key XORed with a mask that cycles every 7 indices;
                // for example, key 96 at index 8 uses 96 xor 100 = 4.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    val stateChangesFlow: StateFlow<Pair<AppSettings, AppSettings>>
        get() = stateChanges.getEmitter()
}
