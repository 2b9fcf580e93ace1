/*
 * Keeps an UpdateSettings record in memory and mirrors it to a file by rewriting the whole file
 * after each change. The record is read once at construction. If reading or parsing fails, a
 * default record is used instead, with a location timestamp picked by the kind of failure. Callers
 * can read the record as JSON through json, replace it with loadFromJson or change single fields
 * with putValue. They can also record accepted license hashes or an accepted version. Each
 * mutating method, and init, ends by calling save.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import com.jetbrains.toolbox.serialization.ToolboxSettings
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant

class Scheduler(private val file: File, isInstall: Boolean) {

    /**
     * An empty file is thrown as IOException so that it takes the same fallback path as an
     * unreadable one.
     */
    private var storage: UpdateSettings = try {
        val text = file.readText()
        if (text.isEmpty()) throw IOException()

        lenientJson.decodeFromString(UpdateSettings.serializer(), text)
    } catch (t: Throwable) {
        // An install always gets plain defaults. Any IOException, FileNotFoundException included,
        // sets location to the current time. Other failures, such as malformed JSON, use the
        // parent directory's modification time, which File reports as 0 (the epoch) if the
        // directory is absent.
        when {
            isInstall -> UpdateSettings()
            t is FileNotFoundException || t is IOException -> {
                UpdateSettings(
                    location = Instant.now().formatInstant()
                )
            }
            else -> UpdateSettings(
                location = Instant.ofEpochMilli(
                    file.parentFile.lastModified()
                ).formatInstant()
            )
        }
    }

    /**
     * A parsed record that lacks a location still gets one on non-install runs. save then runs
     * during construction, so writing the file can already throw from the constructor.
     */
    init {
        if (storage.location == null && !isInstall) {
            storage.location = Instant.ofEpochMilli(
                file.parentFile.lastModified()
            ).formatInstant()
        }

        save()
    }

    private val saveChannel = ApiClient<Unit>()

    /**
     * Runs only while the stored version differs from strings[7]. It sends on saveChannel first,
     * which may suspend, and only then sets the version to strings[10] and writes the file.
     */
    suspend fun saveAsync() {
        if (storage.version != strings[7]) {
            saveChannel.send(Unit)

            storage.version = strings[10]
            save()
        }
    }

    /**
     * Replaces the whole record rather than merging into it, then persists it.
     */
    fun loadFromJson(storageJson: JsonObject) {
        storage = lenientJson.decodeFromJsonElement(UpdateSettings.serializer(), storageJson)
        save()
    }

    /**
     * The field update itself is left to setField on the record, followed by a full rewrite of the
     * file.
     */
    fun putValue(field: String, value: JsonElement) {
        storage.setField(field, value)
        save()
    }

    /**
     * Encodes with ToolboxSettings.json rather than the outputJson used by save, building a new
     * object on each access, so editing the result does not touch storage.
     */
    val json: JsonObject
        get() = ToolboxSettings.json.encodeToJsonElement(UpdateSettings.serializer(), storage).jsonObject

    /**
     * Check if the license agreement was previously accepted.
     *
     * @param fullLicenseAgreementHtml The license agreement
     */
    fun isLicenseAccepted(fullLicenseAgreementHtml: String): Boolean {
        // Hashes the agreement's UTF-8 bytes with the algorithm named by strings[12] and compares
        // the text form against each stored entry. The first match returns true, and an empty
        // entries collection gives false.
        val digest = MessageDigest.getInstance(strings[12])
        digest.update(fullLicenseAgreementHtml.toByteArray())
        val hashString = digest.digest().toText()
        storage.entries.forEach {
            if (it == hashString) return true
        }
        return false
    }

    /**
     * Marks the license agreement as accepted by storing the hash of the agreement to
     * settings.
     *
     * @param fullLicenseAgreementHtml The license agreement
     */
    fun acceptLicense(fullLicenseAgreementHtml: String) {
        // The hash is added without first checking for an equal entry.
        val digest = MessageDigest.getInstance(strings[2])
        digest.update(fullLicenseAgreementHtml.toByteArray())
        val hashString = digest.digest().toText()
        storage.entries.add(hashString)
        save()
    }

    /**
     * Accepting stores the version in extra, declining clears extra to null, and either way the
     * file is rewritten.
     */
    fun setAcceptedVersion(accepted: Boolean, version: String) {
        when {
            accepted -> {
                storage.extra = version
            }
            else -> {
                storage.extra = null
            }
        }
        save()
    }

    /**
     * Overwrites the entire file with the outputJson encoding of the current record, and any I/O
     * error propagates to the caller.
     */
    fun save() {
        file.writeText(
            outputJson.encodeToString(
                UpdateSettings.serializer(),
                storage
            )
        )
    }

    companion object {
        // Strings are kept encoded and decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        /**
         * Fills a 17-slot table by walking data in chunks. Each chunk after the first takes its
         * length from the code of the character just past the previous chunk. When the first data
         * ends, a second pass starts with chunk 50 and key 105, and the table is returned when
         * that pass ends.
         */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(17)
            var index = 0
            var data = ""
            var length = data.length
            var chunk = 11
            var pos = -1
            var key = 72
            var secondPart = false
            while (true) {
                pos++
                table[index++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                } else if (!secondPart) {
                    secondPart = true
                    data = ""
                    length = data.length
                    chunk = 50
                    pos = -1
                    key = 105
                } else {
                    return table as Array<String>
                }
            }
        }

        /**
         * A one-character chunk is additionally XORed with 0x6d, and longer chunks pass through
         * unchanged.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6d).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask chosen by position modulo 7, so index 8
         * gives 8 % 7 = 1 and uses mask 62. The result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 65
                    1 -> 62
                    2 -> 40
                    3 -> 31
                    4 -> 100
                    5 -> 77
                    else -> 109
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
