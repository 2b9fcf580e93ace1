/*
 * Stores passwords in a file as one encrypted JSON object keyed by service, then by account. Each
 * read or write takes the secret from keyMaterial and decrypts the whole file with decryptStore.
 * It then re-encrypts the whole map with encryptStore and writes it back, so every call rewrites
 * the file. Failures in either public method are logged and swallowed. The companion object fills
 * STRINGS once, when the class is initialised, and the methods use it for property names,
 * algorithm names and log text.
 */
package com.jetbrains.toolbox.keychain

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.jetbrains.toolbox.JsonHelper
import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.tinylog.kotlin.Logger

/**
 * A [PasswordBackend] implementation backed by a file.
 *
 * The passwords are encrypted using a key derived from a system property and stored as
 * a JSON object `map<String, map<String, String>>`: from service to account to
 * password.
 */
class FileCredentialStore(
    private val file: File,
) : PasswordBackend {
    /**
     * The file is not checked; the store always reports itself usable.
     */
    override val isAvailable: Boolean
        get() = true

    /**
     * Salt for the key derivation.
     */
    private val salt = byteArrayOf(0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f)

    /**
     * Anything thrown in the block is logged and turns the result into null.
     */
    override fun readPassword(service: String, account: String) =
        runCatching {
            // The getter builds a new array on each access, so this local copy is used for both
            // decrypt and encrypt and is the one zeroed below.
            val keyMaterial = keyMaterial
            val passwordMap = decryptStore(keyMaterial, file.readBytes())

            // A missing service, a missing account or JSON null content yields null.
            val password = passwordMap[service]
                ?.let { JsonHelper.asObjectOrEmpty(it) }
                ?.get(account)?.jsonPrimitive?.contentOrNull

            // A read also re-encrypts and writes back the map; if encryptStore fails, zero bytes
            // are written.
            file.writeBytes(encryptStore(keyMaterial, passwordMap))

            // Clear the key material
            keyMaterial.fill(0)

            password
        }.onFailure {
            Logger.debug(it, STRINGS[7])
        }.getOrNull()

    override fun writePassword(service: String, account: String, password: String) {
        runCatching {
            val keyMaterial = keyMaterial
            val passwordMap: MutableMap<String, JsonElement> =
                decryptStore(keyMaterial, file.readBytes()).toMutableMap()

            // A new service gets an empty object, so the next step can call jsonObject; an
            // existing entry that is not an object makes jsonObject throw, and that is logged.
            val serviceElement = passwordMap.computeIfAbsent(service, EmptyJsonFunction)

            // Example: writing ("svc", "bob", "pw") into {"svc":{"ann":"x"}} gives
            // {"svc":{"ann":"x","bob":"pw"}}, and other services are kept unchanged.
            passwordMap[service] = JsonObject(
                serviceElement.jsonObject.toMutableMap()
                    .also { it[account] = JsonPrimitive(password) }
            )

            file.writeBytes(encryptStore(keyMaterial, JsonObject(passwordMap)))

            keyMaterial.fill(0)
        }.onFailure {
            Logger.debug(it, STRINGS[12])
        }
    }

    /**
     * The master key used to encrypt the file.
     */
    private val keyMaterial: ByteArray
        get() = (System.getProperty(STRINGS[4]) ?: STRINGS[1]).toByteArray(charset = Charsets.UTF_8)

    /**
     * Initialize the cipher in the desired mode and password.
     */
    private fun createCipher(secret: ByteArray, mode: Int): Cipher {
        val ivParameterSpec = IvParameterSpec(ByteArray(0))
        val factory = SecretKeyFactory.getInstance(STRINGS[18])
        // Each secret byte becomes one char; with the fixed salt, 65536 iterations and a 256-bit
        // length, the same secret always derives the same key.
        val spec = PBEKeySpec(
            secret.map { it.toChar() }.toCharArray(),
            salt,
            65536,
            256,
        )
        // The derived bytes are rewrapped under the algorithm name in STRINGS[6] so that
        // Cipher.init accepts them as a key.
        val secretKey: SecretKeySpec =
            factory.generateSecret(spec).run { SecretKeySpec(encoded, STRINGS[6]) }

        return Cipher.getInstance(STRINGS[3]).apply {
            init(mode, secretKey, ivParameterSpec)
        }
    }

    /**
     * On any decryption or parse failure the file is emptied and an empty object is returned, so
     * callers go on with no stored passwords.
     */
    private fun decryptStore(secretKey: ByteArray, secureData: ByteArray): JsonObject {
        return runCatching {
            val cipher = createCipher(secretKey, Cipher.DECRYPT_MODE)
            val json = JsonHelper.getLenientJson()
            json.decodeFromString(
                JsonObject.serializer(),
                String(cipher.doFinal(secureData), Charsets.UTF_8)
            )
        }.getOrElse { exception ->
            Logger.debug("${STRINGS[9]}$exception${STRINGS[24]}")
            file.writeText("")
            JsonObject(emptyMap())
        }
    }

    /**
     * On failure this returns an empty array, which callers write to the file as it is.
     */
    private fun encryptStore(secretKey: ByteArray, secret: JsonObject): ByteArray {
        return runCatching {
            val cipher = createCipher(secretKey, Cipher.ENCRYPT_MODE)
            val json = JsonHelper.getLenientJson()
            val secretStr = json.encodeToString(JsonObject.serializer(), secret)
            cipher.doFinal(secretStr.toByteArray(charset = Charsets.UTF_8))
        }.getOrElse { exception ->
            Logger.debug("${STRINGS[16]}$exception")
            ByteArray(0)
        }
    }

    companion object {
        // Strings used by this class, kept in encoded form
        private val STRINGS: Array<String>

        /**
         * Both calls append to the same list, so indices from the second call continue after those
         * of the first.
         */
        init {
            val table = ArrayList<String>(25)
            decodeTable(table, "", 7, 4)
            decodeTable(table, "", 18, 123)
            STRINGS = table.toTypedArray()
        }

        /**
         * Splits [data] into length-prefixed chunks (the first one of [firstLength] chars)
         * and appends each decoded chunk to [table].
         */
        private fun decodeTable(table: MutableList<String>, data: String, firstLength: Int, key: Int) {
            // The first chunk's length is given; each later chunk is preceded by one char whose
            // code is its length, e.g. lengths 7 and 3 read chars 0–6, skip 7, then read 8–10.
            var length = firstLength
            var offset = 0
            while (true) {
                table += decode(key, mask(data.substring(offset, offset + length)))
                offset += length
                if (offset >= data.length) return
                length = data[offset].code
                offset++
            }
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-char chunks get this extra XOR with 0x76; longer ones are returned
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x76).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each char is XORed with key xor a mix value picked by position modulo 7, so
                // positions 0 and 7 share a mix.
                val mix = when (i % 7) {
                    0 -> 15
                    1 -> 70
                    2 -> 44
                    3 -> 29
                    4 -> 117
                    5 -> 52
                    else -> 118
                }
                chars[i] = (chars[i].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }
    }
}
