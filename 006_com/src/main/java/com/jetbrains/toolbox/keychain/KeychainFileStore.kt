/*
 * Keeps passwords in one encrypted file as a JSON object whose keys are services, each holding an
 * object of account-to-password strings. Every read or write decrypts the whole file, changes or
 * reads one entry, then encrypts and writes the whole object back. The key bytes come from a
 * system property, with a fallback, and a cipher key is derived from them on each cipher creation.
 * Any error is logged and swallowed: reads then give null and writes do nothing further.
 */
package com.jetbrains.toolbox.keychain

import c.b.e.JsonObject
import c.b.e.JsonPrimitive
import c.b.e.contentOrNull
import c.b.e.jsonObject
import c.b.e.jsonPrimitive
import com.jetbrains.toolbox.asJsonObjectOrNull
import com.jetbrains.toolbox.defaultJson
import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import org.tinylog.kotlin.Logger

class KeychainFileStore(private val storeFile: File) : KeychainBackend {
    /**
     * Constant true, so isAvailable reports true whatever the state of the store file.
     */
    private val available = true
    private val salt = byteArrayOf(0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f)

    override fun isAvailable(): Boolean {
        return available
    }

    override fun getPassword(service: String, account: String): String? {
        try {
            val masterKeyBytes = loadMasterKey()
            val currentStore = decryptStore(masterKeyBytes, storeFile.readBytes())
            // Yields null if the service is missing or not an object, the account is missing, or
            // the value is JSON null.
            val valueForSystem = currentStore[service]?.asJsonObjectOrNull()?.get(account)?.jsonPrimitive?.contentOrNull
            // The store is written back even after a read, so if decryptStore failed, the file now
            // holds an encrypted empty object.
            storeFile.writeBytes(encryptStore(masterKeyBytes, currentStore))
            masterKeyBytes.fill(0)

            return valueForSystem
        } catch (e: Throwable) {
            Logger.error(e, strings[1])

            return null
        }
    }

    override fun setPassword(service: String, account: String, password: String) {
        try {
            val currentStore = decryptStore(loadMasterKey(), storeFile.readBytes()).toMutableMap()

            // computeIfAbsent adds an empty object for a new service; its entries are copied, the
            // account set, and a new JsonObject stored, e.g. {"s":{"a":"x"}} plus ("s","b","y")
            // gives {"s":{"a":"x","b":"y"}}.
            currentStore.computeIfAbsent(service, EmptyJsonFunction).jsonObject.toMutableMap().apply {
                put(account, JsonPrimitive(password))
            }.let {
                currentStore.put(service, JsonObject(it))
            }

            // If the service value is not a JSON object, the .jsonObject call above throws before
            // this write and the error is logged.
            storeFile.writeBytes(encryptStore(loadMasterKey(), JsonObject(currentStore)))
            loadMasterKey().fill(0)
        } catch (e: Throwable) {
            Logger.error(e, strings[12])
        }
    }

    /**
     * Uses the UTF-8 bytes of the property named by strings[19], else strings[16]; each call
     * returns a new array.
     */
    private fun loadMasterKey(): ByteArray {
        return (System.getProperty(strings[19]) ?: strings[16]).toByteArray(Charsets.UTF_8)
    }

    private fun createCipher(secret: ByteArray, mode: Int): Cipher {
        // The key is derived through PBEKeySpec from the secret bytes widened to chars, the
        // 16-byte salt, 65536 iterations and 256 bits, so each cipher creation repeats that
        // derivation.
        return Cipher.getInstance(strings[7]).apply {
            init(
                mode, SecretKeySpec(
                    SecretKeyFactory.getInstance(strings[11])
                        .generateSecret(PBEKeySpec(secret.map { it.toChar() }.toCharArray(), salt, 65536, 256))
                        .encoded, strings[3]
                ), IvParameterSpec(byteArrayOf())
            )
        }
    }

    /**
     * Any failure, such as a wrong key, an empty file or invalid JSON, is logged, truncates the
     * file and gives an empty object, so the next write holds only new data.
     */
    private fun decryptStore(secretKey: ByteArray, secureData: ByteArray): JsonObject =
        try {
            val decodedJson = defaultJson().decodeFromString(JsonObject.serializer(), createCipher(secretKey, Cipher.DECRYPT_MODE).doFinal(secureData).toString(Charsets.UTF_8))
            decodedJson
        } catch (e: Throwable) {
            Logger.c("${strings[23]}$e${strings[20]}")

            storeFile.writeText("")
            JsonObject(emptyMap())
        }

    /**
     * On failure the empty array returned here is written by callers, leaving the file empty.
     */
    private fun encryptStore(secretKey: ByteArray, secret: JsonObject): ByteArray =
        try {
            val dataJson = defaultJson().encodeToString(JsonObject.serializer(), secret)
            createCipher(secretKey, Cipher.ENCRYPT_MODE).doFinal(dataJson.toByteArray(Charsets.UTF_8))
        } catch (e: Throwable) {
            Logger.c("${strings[0]}$e")
            ByteArray(0)
        }

    companion object {
        // String constants, decoded once when the class is loaded.
        private val strings: Array<String> = run {
            val table = Array(25) { "" }
            var index = 0
            var source = ""
            var length = "".length
            var chunkLength = '\u0018'.code
            var offset = -1
            outer@ while (true) {
                var key = 53
                offset++
                var chunk = source.substring(offset, offset + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decode(key, unmask(chunk))
                    table[index++] = decoded
                    offset += chunkLength
                    if (stage == 0) {
                        if (offset >= length) {
                            break@outer
                        }
                        chunkLength = source[offset].code
                    } else {
                        if (offset < length) {
                            chunkLength = source[offset].code
                            continue@outer
                        }
                        source = ""
                        length = "".length
                        chunkLength = '\u0018'.code
                        offset = -1
                    }
                    key = 108
                    offset++
                    chunk = source.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
            table
        }

        /**
         * Only one-char strings are changed, their char XORed with 6; longer strings pass through
         * as they are.
         */
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles over seven values by position; with key 53 at position 0 each
                // char is XORed with 53 xor 38 = 19.
                val mask = when (i % 7) {
                    0 -> 38
                    1 -> 5
                    2 -> 59
                    3 -> 29
                    4 -> 75
                    5 -> 87
                    else -> 6
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
