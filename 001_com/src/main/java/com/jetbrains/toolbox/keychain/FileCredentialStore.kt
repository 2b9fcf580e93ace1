/*
 * Keeps a JSON map of service to account to password in one encrypted file. Each call reads and
 * decrypts the whole file, works on the decoded object, then encrypts and rewrites the whole file.
 * The key bytes come from a system property or a fallback text, and a password-based key is
 * derived from them with a fixed salt. No cipher state is kept between calls.
 */
package com.jetbrains.toolbox.keychain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import com.jetbrains.toolbox.asJsonObject
import com.jetbrains.toolbox.json

import java.io.File

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import org.tinylog.kotlin.Logger

/**
 * A master password is used to encrypt a JSON object with all stored credentials
 * when it is persisted. The format of the credential blob is: *{service: {accountname: password}}*.
 */
class FileCredentialStore(private val file: File) : KeychainBackend {

    /**
     * This backend reports itself usable without checking the file or the property.
     */
    override val isAvailable: Boolean = true
    private val salt = byteArrayOf(0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f)

    /**
     * Returns null when the service or account is missing, when the entry is not a primitive, or
     * when any step throws.
     */
    override fun lookupPassword(service: String, account: String): String? {
        try {
            val masterKey = getMasterKeyBytes()
            val store = decryptStore(masterKey, file.readBytes())
            store[service]?.asJsonObject?.get(account)?.jsonPrimitive?.contentOrNull.let {
                // The file is rewritten even on a read-only lookup, so a file that failed to
                // decrypt ends up holding the re-encrypted empty store.
                file.writeBytes(encryptStore(masterKey, store))
                masterKey.fill(0)
                return it
            }
        } catch (e: Throwable) {
            Logger.error(e, strings[16])
        }
        return null
    }

    override fun storePassword(service: String, account: String, password: String) {
        try {
            val store = decryptStore(getMasterKeyBytes(), file.readBytes()).toMutableMap()
            // For a new service, computeIfAbsent puts in an empty object, so the account map is
            // then copied and extended the same way whether or not the service existed.
            val newPasswords = store.computeIfAbsent(service, EmptyObjectFunction).jsonObject.toMutableMap()
            newPasswords[account] = JsonPrimitive(password)
            store[service] = JsonObject(newPasswords)

            file.writeBytes(encryptStore(getMasterKeyBytes(), JsonObject(store)))
            getMasterKeyBytes().fill(0)
        } catch (e: Throwable) {
            Logger.error(e, strings[17])
        }
    }

    /**
     * Each call builds a new array from the property value, or from the fallback text when the
     * property is unset.
     */
    private fun getMasterKeyBytes() = (System.getProperty(strings[2])
        ?: strings[8]).toByteArray()

    // Derives the key from the master key bytes and the salt, then initializes the cipher in the given mode.
    private fun createCipher(secret: ByteArray, cipherMode: Int): Cipher {
        val iv = IvParameterSpec(byteArrayOf())
        val pwdBytes = secret.map { it.toInt().toChar() }.toCharArray()
        val factory = SecretKeyFactory.getInstance(strings[9])
        // Requests a 256-bit key derived over 65536 iterations; the same secret and salt yield the
        // same key on both encryption and decryption.
        val spec = PBEKeySpec(pwdBytes, salt, 65536, 256)
        val tmp = factory.generateSecret(spec)
        val secretKey = SecretKeySpec(tmp.encoded, strings[0])
        val cipher = Cipher.getInstance(strings[12])
        cipher.init(cipherMode, secretKey, iv)
        return cipher
    }

    private fun decryptStore(secretKey: ByteArray, secureData: ByteArray): JsonObject {
        return try {
            val cipher = createCipher(secretKey, Cipher.DECRYPT_MODE);
            val plain = cipher.doFinal(secureData)
            return json.decodeFromString(JsonObject.serializer(), String(plain))
        } catch (e: Throwable) {
            Logger.c("${strings[23]}$e${strings[24]}")
            // When decryption or parsing fails, the file is emptied and an empty store is
            // returned, so existing entries are lost on the next write.
            file.writeText("")
            JsonObject(mapOf())
        }
    }

    /**
     * When encryption fails, the empty array is returned and callers write it to the file as is.
     */
    private fun encryptStore(secretKey: ByteArray, secret: JsonObject): ByteArray {
        return try {
            val cipher = createCipher(secretKey, Cipher.ENCRYPT_MODE);
            val plain = json.encodeToString(JsonObject.serializer(), secret).toByteArray()
            cipher.doFinal(plain)
        } catch (e: Throwable) {
            Logger.c("${strings[10]}$e")
            byteArrayOf()
        }
    }

    companion object {
        // Text table decoded once when the class is initialized.
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(25)
            var count = 0
            // Each chunk holds consecutive entries; every entry after the first is preceded by its length.
            fun decodeChunk(data: String, firstLength: Int, key: Int) {
                var start = 0
                var length = firstLength
                while (true) {
                    table[count++] = unscramble(key, toChars(data.substring(start, start + length)))
                    start += length
                    if (start >= data.length) return
                    length = data[start].code
                    start++
                }
            }
            decodeChunk("", 3, 88)
            decodeChunk("", 24, 9)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * A one-character entry gets an extra XOR with 0x46 before unscramble runs; longer entries
         * pass through unchanged.
         */
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven positions; with key 9, index 8 uses mask 120, so
                // that character is XORed with 9 xor 120, which is 113.
                val mask = when (index % 7) {
                    0 -> 107
                    1 -> 120
                    2 -> 6
                    3 -> 124
                    4 -> 14
                    5 -> 9
                    else -> 70
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
