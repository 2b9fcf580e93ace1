/*
 * Keeps passwords as one JSON object mapping service to account to password. The object is
 * AES-encrypted in a single file, with the key derived by PBKDF2 from the user.name system
 * property. getPassword and setPassword both create the file if it is missing, decrypt all of it,
 * then encrypt and write the whole object back. Errors are logged and swallowed: reads return
 * null, writes drop the change, and a file that cannot be decrypted is emptied.
 */
package com.jetbrains.keychain

import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

class InsecureKeychainBackend(
    private val secureSettingsFile: File,
) : KeychainBackend {
    private val logger = LoggerFactory.getLogger(InsecureKeychainBackend::class.java)

    override val isAvailable = true
    override val name = "linux-fallback"

    // Salt for the PBKDF2 key derivation
    private val salt = byteArrayOf(0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f)

    override fun getPassword(service: String, account: String): String? =
        try {
            secureSettingsFile.createNewFile()

            val generalPassword = getPasswordBytes()
            val secureSettings = decryptSecureSettings(generalPassword, secureSettingsFile.readBytes())
            // A missing service or account gives null.
            val result = secureSettings[service]?.toObject()?.get(account)?.jsonPrimitive?.contentOrNull

            // The file is rewritten even on a read, so a file that decryptSecureSettings emptied
            // gets an encrypted empty object on the first lookup.
            secureSettingsFile.writeBytes(encryptSecureSettings(generalPassword, secureSettings))
            generalPassword.fill(0)
            result
        } catch (t: Throwable) {
            logger.error("Failed read from secure settings", t)
            null
        }

    override fun setPassword(service: String, account: String, password: String) {
        try {
            secureSettingsFile.createNewFile()

            val generalPassword = getPasswordBytes()
            val secureSettings = decryptSecureSettings(generalPassword, secureSettingsFile.readBytes()).toMutableMap()

            // A new service starts as an empty object. If the stored value is not an object,
            // jsonObject throws and the catch skips the write.
            val serviceNode = secureSettings.computeIfAbsent(service) { JsonObject(emptyMap()) }.jsonObject.toMutableMap()
            serviceNode.put(account, JsonPrimitive(password))
            secureSettings[service] = JsonObject(serviceNode)

            secureSettingsFile.writeBytes(encryptSecureSettings(generalPassword, JsonObject(secureSettings)))
            generalPassword.fill(0)
        } catch (t: Throwable) {
            logger.error("Failed to write secure settings", t)
        }
    }

    /**
     * The literal is used only when user.name is unset. A different user name derives a different
     * key, so the old file fails to decrypt and is reset.
     */
    private fun getPasswordBytes(): ByteArray =
        (System.getProperty("user.name") ?: "jetbrains").toByteArray()

    private fun initCipher(secret: ByteArray, mode: Int): Cipher {
        val ivspec = IvParameterSpec(ByteArray(16))
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(
            secret.map { it.toInt().toChar() }.toCharArray(),
            salt,
            65536,
            256,
        )
        val secretKey = factory.generateSecret(spec)
        val secretKeySpec = SecretKeySpec(
            secretKey.getEncoded(),
            "AES",
        )
        val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
        cipher.init(mode, secretKeySpec, ivspec)

        return cipher
    }

    private fun decryptSecureSettings(secretKey: ByteArray, secureData: ByteArray): JsonObject =
        try {
            val cipher = initCipher(secretKey, Cipher.DECRYPT_MODE)
            Jsonx.decodeFromString(
                JsonObject.serializer(),
                cipher.doFinal(secureData).toString(Charsets.UTF_8),
            )
        } catch (t: Throwable) {
            logger.error("Error while decrypting. Reset secure settings and general password", t)
            // Stored entries are lost here, and the caller then writes a freshly encrypted object
            // over the emptied file.
            secureSettingsFile.writeText("")
            JsonObject(emptyMap())
        }

    private fun encryptSecureSettings(secretKey: ByteArray, secret: JsonObject): ByteArray =
        try {
            val cipher = initCipher(secretKey, Cipher.ENCRYPT_MODE)
            cipher.doFinal(Jsonx.encodeToString(JsonObject.serializer(), secret).toByteArray(Charsets.UTF_8))
        } catch (t: Throwable) {
            logger.error("Error while encrypting", t)
            // The empty result is written as an empty file, which the next decrypt fails on and
            // resets.
            ByteArray(0)
        }
}
