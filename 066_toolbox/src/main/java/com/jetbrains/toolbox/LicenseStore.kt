/*
 * Keeps a SettingsState in a JSON file, loading it at construction with a fallback channel
 * timestamp when reading or parsing fails, and writing it back straight away. Each mutating method
 * follows the same order: snapshot the state, change it, save the file, then emit the (previous,
 * new) pair on transitions. Snapshots are separate objects, so listeners can compare them even
 * though state itself is mutated in place. Hash algorithm names and url values come from the
 * companion's decoded string table.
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

class LicenseStore(private val file: File, isInstall: Boolean) {
    companion object {
        // Strings are kept XOR-encoded in length-prefixed segments and decoded when the class is loaded.
        private val stringTable: Array<String> = decodeStringTable()

        /**
         * Fills 13 slots from two decodeSegments runs, the second starting at the slot count
         * returned by the first, so the slots continue in order; the unchecked cast assumes every
         * slot was written.
         */
        private fun decodeStringTable(): Array<String> {
            val table = arrayOfNulls<String>(13)
            val count = decodeSegments("", '5'.code, 3, table, 0)
            decodeSegments("", '\r'.code, 102, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * The first segment is firstLength chars long, and each later segment is preceded by one
         * char whose code gives its length; each segment is decoded into the next slot, and the
         * return value is the index after the last slot written.
         */
        private fun decodeSegments(source: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                table[count++] = decode(key, prepare(source.substring(offset, offset + length)))
                offset += length
                if (offset >= source.length) return count
                length = source[offset].code
                offset++
            }
        }

        /**
         * Only a one-char segment gets this extra XOR with 0x30, applied before decode.
         */
        private fun prepare(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x30).toChar()
            }
            return chars
        }

        /**
         * The mask depends on the index modulo 7, so the XOR pattern repeats every seven chars;
         * interning makes equal decoded strings share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 46
                    1 -> 114
                    2 -> 52
                    3 -> 63
                    4 -> 79
                    5 -> 48
                    else -> 48
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
    /**
     * Property initializers and init blocks run in textual order, so state is loaded before init,
     * and notifier and transitions are not yet set while init runs.
     */
    private var state = loadState(isInstall)
    
    init { 
        // Outside an install, a missing channel is set to the parent directory's last-modified
        // time, and the file is then written in every case.
        if (state.channel == null && !isInstall) {
            val last = Instant.ofEpochMilli(file.parentFile.lastModified())
            val enc = JsonCodec.encodeToJsonElement(last)
            state.channel = enc
        }
        saveToFile()
    }

    private val notifier = EventBroadcaster<Unit>()
    private val transitions = EventBroadcaster<Pair<SettingsState, SettingsState>>()

    /**
     * An empty file throws IOException so it is handled like a missing one. On install every
     * failure gives a null channel; otherwise I/O failures, FileNotFoundException included, stamp
     * the current time and any other failure, such as a parse error, uses the parent directory's
     * modification time.
     */
    private fun loadState(isInstall: Boolean): SettingsState = try {
            val fileString = file.readText()
            if (fileString.isNotEmpty()) {
                JsonCodec.reader().decodeFromString(fileString)
            } else {
                throw IOException()
            }
        } catch (ex: Throwable) {
            if (isInstall) {
                SettingsState(channel = null)
            } else {
                when (ex) {
                    is FileNotFoundException, is IOException -> {
                        SettingsState(channel = JsonCodec.encodeToJsonElement(Instant.now()))
                    }
                    else -> {
                        SettingsState(channel = JsonCodec.encodeToJsonElement(Instant.ofEpochMilli(file.parentFile.lastModified())))
                    }
                }
            }
        }

    /**
     * Returns early when url already equals table entry 9; otherwise notifier fires before
     * anything changes, and url is set to entry 2 and saved before the transition is emitted.
     */
    suspend fun reload() {
        val v = ApplicationStrings.decodedStrings

        if (state.url == stringTable[9]) return
        notifier.emit(Unit)

        val prevState = copyState()
        state.url = stringTable[2]
        saveToFile()
        
        val newState = copyState()
        transitions.emit(prevState to newState)
    }

    suspend fun restoreFromJson(storageJson: JsonObject) {
        val prevState = copyState()
        
        // The whole state is replaced, not merged, so fields absent from storageJson take whatever
        // the decoder supplies.
        state = JsonCodec.reader().decodeFromJsonElement(SettingsState.serializer(), storageJson)
        saveToFile()
        
        val newState = copyState()
        transitions.emit(prevState to newState)
    }
    
    suspend fun updateField(field: String, value: JsonElement) {
        
        val prevState = copyState()
        state.updateFromJson(field, value)
        saveToFile()
        
        val newState = copyState()
        transitions.emit(prevState to newState)
    }

    /**
     * Encodes with SettingsState.json(), which copyState also uses to decode, so the round trip
     * uses matching settings.
     */
    fun toJson(): JsonObject {
        return SettingsState.json().encodeToJsonElement(SettingsState.serializer(), state).jsonObject
    }
    /**
     * Returns a separate instance rebuilt from the JSON form, so later changes to state do not
     * show up in the snapshot.
     */
    fun copyState(): SettingsState {
        val jsonObject = toJson()
        return SettingsState.json().decodeFromJsonElement(SettingsState.serializer(), jsonObject)
    }
    
    /**
     * Hashes the UTF-8 bytes with the algorithm named by table entry 6, turns the digest into
     * text, and checks for it among tags.
     */
    fun isLicenseAccepted(fullLicenseAgreementHtml: String): Boolean {
        val md = MessageDigest.getInstance(stringTable[6])
        md.update(fullLicenseAgreementHtml.toByteArray(Charsets.UTF_8))
        val hash = bytesToText(md.digest())

        return state.tags.any { it == hash }
    }
    
    suspend fun acceptLicense(fullLicenseAgreementHtml: String) {
        val prevState = copyState()
        // Uses the algorithm named by table entry 3.
        val md = MessageDigest.getInstance(stringTable[3])
        md.update(fullLicenseAgreementHtml.toByteArray(Charsets.UTF_8))
        val hash = bytesToText(md.digest())

        state.tags.add(hash)
        saveToFile()
        
        val newState = copyState()
        transitions.emit(prevState to newState)
    }
    
    suspend fun setLicenseAccepted(accepted: Boolean, version: String) {
        val v = ApplicationStrings.decodedStrings
        val prevState = copyState()
        if (accepted) {
            state.lastVersion = version
            // When ApplicationStrings.decodedStrings is non-null, the version just set is cleared
            // again, so acceptance only keeps a version when it is null.
            if (v != null) state.lastVersion = null
        } else {
            state.lastVersion = null
        }
        saveToFile()

        val newState = copyState()
        transitions.emit(prevState to newState)
    }
    
    private fun saveToFile() {
        // Overwrites the whole file with the current state on every save.
        file.writeText(JsonCodec.writer().encodeToString<SettingsState>(state))
    }
    
    fun getTransitions(): EventSource<Pair<SettingsState, SettingsState>> = transitions.asSource()
}
