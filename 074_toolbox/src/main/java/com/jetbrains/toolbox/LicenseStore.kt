/*
 * Keeps a ToolboxSettings object as JSON in one file, loading it once at construction and
 * rewriting the whole file after every change. Each mutating suspend method takes a snapshot,
 * changes state, saves, takes a second snapshot and dispatches the old/new pair to stateChanges
 * subscribers, so listeners see both versions. License acceptance is tracked by storing a digest
 * string of the agreement HTML in the settings items. Constant strings, such as the digest
 * algorithm names, come from a table decoded once in the companion object.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant

class LicenseStore(private val file: File, isInstall: Boolean) {

    /**
     * Any load failure falls back to a default settings object. An empty file is turned into an
     * IOException so it is handled like an unreadable one.
     */
    private var state: ToolboxSettings = try {
        val content = file.readText()
        if (content.isEmpty()) {
            throw IOException()
        } else {
            JsonHelpers.getJson().decodeFromString(ToolboxSettings.serializer(), content)
        }
    } catch (ex1: Throwable) {
        // The last constructor argument depends on the case: null during install, the current time
        // when reading failed with an IOException, and the parent directory's modification time
        // for any other failure, such as malformed JSON.
        if (isInstall) {
            ToolboxSettings(null, false, false, false, false, null)
        } else if (ex1 is FileNotFoundException || ex1 is IOException) {
            ToolboxSettings(null, false, false, false, false, JsonHelpers.formatInstant(Instant.now()))
        } else {
            ToolboxSettings(null, false, false, false, false, JsonHelpers.formatInstant(Instant.ofEpochMilli(file.parentFile.lastModified())))
        }
    }

    init {
        // Outside install, a null proxy host is filled from the parent directory's modification
        // time. The file is then written immediately, so construction always rewrites it, even
        // when nothing changed.
        if (state.getProxyHost() == null && !isInstall) {
            state.setProxyHost(JsonHelpers.formatInstant(Instant.ofEpochMilli(file.parentFile.lastModified())))
        }
        save()
    }

    private val saves = HandlerRegistry<Unit>()

    /**
     * Returns early when the install path already equals table entry 6. Otherwise it notifies
     * saves subscribers before the change, sets the path to entry 0, persists, and reports the
     * old/new pair.
     */
    suspend fun notifyIfChanged() {
        if (state.getInstallPath() == strings[6]) {
            return
        }
        saves.dispatch(Unit)
        val oldState = snapshot()
        state.setInstallPath(strings[0])
        save()
        val newState = snapshot()
        stateChanges.dispatch(Pair(oldState, newState))
    }

    private val stateChanges = HandlerRegistry<Pair<ToolboxSettings, ToolboxSettings>>()

    suspend fun loadState(storageJson: JsonObject) {
        val oldState = snapshot()
        // Replaces the whole state object with the decoded one instead of merging into it.
        state = JsonHelpers.getJson().decodeFromJsonElement(ToolboxSettings.serializer(), storageJson)
        save()
        val newState = snapshot()
        stateChanges.dispatch(Pair(oldState, newState))
    }

    suspend fun updateField(field: String, value: JsonElement) {
        val oldState = snapshot()
        state.updateField(field, value)
        save()
        val newState = snapshot()
        stateChanges.dispatch(Pair(oldState, newState))
    }

    fun toJson(): JsonObject {
        return ToolboxSettings.json().encodeToJsonElement(ToolboxSettings.serializer(), state).jsonObject
    }

    /**
     * Builds an independent copy by encoding to JSON and decoding again. This keeps a mutator's
     * old snapshot unchanged when state is modified afterwards.
     */
    fun snapshot(): ToolboxSettings {
        val json = toJson()
        return ToolboxSettings.json().decodeFromJsonElement(ToolboxSettings.serializer(), json)
    }

    fun isAccepted(fullLicenseAgreementHtml: String): Boolean {
        // Hashes the UTF-8 bytes of the agreement with the algorithm named in entry 11 and looks
        // the resulting string up in items. Any change to the HTML text gives a different digest
        // and a miss.
        val digest = MessageDigest.getInstance(strings[11])
        digest.update(fullLicenseAgreementHtml.toByteArray(Charsets.UTF_8))
        return state.getItems().contains(FileUtils.bytesToString(digest.digest()))
    }

    suspend fun acceptLicense(fullLicenseAgreementHtml: String) {
        val oldState = snapshot()
        // The digest string is appended without a duplicate check here, using the algorithm named
        // in entry 7.
        val digest = MessageDigest.getInstance(strings[7])
        digest.update(fullLicenseAgreementHtml.toByteArray(Charsets.UTF_8))
        state.getItems().add(FileUtils.bytesToString(digest.digest()))
        save()
        val newState = snapshot()
        stateChanges.dispatch(Pair(oldState, newState))
    }

    suspend fun setAcceptedVersion(accepted: Boolean, version: String) {
        val oldState = snapshot()
        // A nonzero SealedMessage flag clears the channel even on acceptance. The version is kept
        // only when the flag is zero.
        if (accepted) {
            state.setChannel(version)
            if (SealedMessage.getFlag() != 0) {
                state.setChannel(null)
            }
        } else {
            state.setChannel(null)
        }
        save()
        val newState = snapshot()
        stateChanges.dispatch(Pair(oldState, newState))
    }

    private fun save() {
        // Encodes with the lenient JSON configuration and overwrites the file. Write errors
        // propagate to the caller, including from the constructor's init block.
        file.writeText(ToolboxSettings.serializer().let { JsonHelpers.getLenientJson().encodeToString(it, state) })
    }

    fun getStateChanges(): Subscribable<Pair<ToolboxSettings, ToolboxSettings>> {
        return stateChanges.getSubscriptions()
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private val strings: Array<String>

        init {
            // Strings are kept encoded in two runs of length-prefixed chunks and decoded once here
            val decoded = arrayOfNulls<String>(13)
            var count = 0
            var encoded = ""
            var encodedLength = encoded.length
            var chunkLength = 9
            var pos = -1
            var key = 22
            var lastRun = false
            // The first run starts with a 9-character chunk and key 22. After each chunk, the
            // character at pos gives the next chunk's length, and the pos++ at the loop top skips
            // that length character.
            while (true) {
                pos++
                decoded[count++] = decode(key, unmask(encoded.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < encodedLength) {
                    chunkLength = encoded[pos].code
                    continue
                }
                if (lastRun) {
                    break
                }
                // When the first run is exhausted, the loop switches once to the second run with
                // its own first chunk length and key. Exhausting the second run ends the loop.
                lastRun = true
                encoded = ""
                encodedLength = encoded.length
                chunkLength = 7
                pos = -1
                key = 75
            }
            // The unchecked cast relies on every one of the 13 slots having been filled.
            strings = decoded as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character chunks get an extra XOR with 0x21 before the positional decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each character is XORed with key xor a mask chosen by index modulo 7. For
                // example, with key 22 at index 8 the mask is 10, so the character is XORed with
                // 28. Results are interned.
                val mask = when (i % 7) {
                    0 -> 109
                    1 -> 10
                    2 -> 26
                    3 -> 50
                    4 -> 63
                    5 -> 101
                    else -> 33
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
