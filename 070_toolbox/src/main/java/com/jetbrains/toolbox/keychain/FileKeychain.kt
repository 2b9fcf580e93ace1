/*
 * Keeps passwords per service and account in one JSON object that is encrypted and stored in a
 * single file. Every lookup or update decrypts the whole file, reads or changes one entry, then
 * encrypts the whole object again and rewrites the file. The cipher key is derived from a
 * passphrase taken from a system property, or from a built-in fallback when the property is unset.
 */
package com.jetbrains.toolbox.keychain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.jetbrains.toolbox.getObjectOrEmpty
import com.jetbrains.toolbox.json
import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.tinylog.kotlin.Logger

internal class FileKeychain(private val storageFile: File) : CredentialStore {

  companion object {
    // String table is kept XOR-encoded and decoded once when the class is loaded
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(25)
      var count = decodeSegment("", '\u0012'.code, 99, decoded, 0)
      count = decodeSegment("", '2'.code, 54, decoded, count)
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    // Each entry is preceded by its length, except the first one whose length is given
    private fun decodeSegment(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      // Each pass reads one entry, then steps past it and the length char that follows it; the
      // returned count is the next free slot, so a second segment continues filling the same
      // table.
      var count = start
      var length = firstLength
      var offset = -1
      while (true) {
        offset++
        target[count++] = decodeChars(key, prepareChars(data.substring(offset, offset + length)))
        offset += length
        if (offset >= data.length) {
          return count
        }
        length = data[offset].code
      }
    }

    private fun prepareChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // Single-character entries get an extra XOR with 0x60 before the position mask is applied.
        chars[0] = (chars[0].code xor 0x60).toChar()
      }
      return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles through seven values by position, so index 7 reuses the mask of index 0,
        // and each mask is combined with the segment key.
        val mask = when (index % 7) {
          0 -> 75
          1 -> 83
          2 -> 48
          3 -> 7
          4 -> 61
          5 -> 42
          else -> 96
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  private val available = true

  private val salt: ByteArray = byteArrayOf(0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f)

  override fun isAvailable(): Boolean {
    return available
  }

  override fun getPassword(service: String, account: String): String? {
    return try {
      val masterKey = getMasterKey()
      val decryptedJson = decryptData(masterKey, storageFile.readBytes())
      // A missing service or a missing account gives null rather than an exception.
      val password = decryptedJson[service]
        ?.getObjectOrEmpty()?.get(account)?.jsonPrimitive?.contentOrNull
      // The file is rewritten even on a plain read; if decryption produced an empty object, this
      // stores an encryption of that empty object.
      storageFile.writeBytes(encryptData(masterKey, decryptedJson))
      masterKey.fill(0)
      password
    } catch (e: Throwable) {
      Logger.error(e, strings[24])
      null
    }
  }

  override fun setPassword(service: String, account: String, password: String) {
    try {
      val decryptedJson = decryptData(getMasterKey(), storageFile.readBytes()).toMutableMap()
      // An absent service starts as an empty object, so the account is added to a fresh map.
      val serviceMap = decryptedJson.computeIfAbsent(service) {
        JsonObject(emptyMap())
      }.jsonObject.toMutableMap()
      serviceMap[account] = JsonPrimitive(password)
      decryptedJson[service] = JsonObject(serviceMap)
      storageFile.writeBytes(encryptData(getMasterKey(), JsonObject(decryptedJson)))
      getMasterKey().fill(0)
    } catch (e: Throwable) {
      Logger.error(e, strings[5])
    }
  }

  /**
   * Each call builds a new byte array from the property value or the fallback string.
   */
  private fun getMasterKey(): ByteArray =
    (System.getProperty(strings[18]) ?: strings[12]).toByteArray(Charsets.UTF_8)

  private fun createCipher(secret: ByteArray, mode: Int): Cipher {
    val iv = byteArrayOf()
    val ivParameterSpec = IvParameterSpec(iv)
    val skf = SecretKeyFactory.getInstance(strings[3])
    val spec = PBEKeySpec(String(CharArray(secret.size) { i ->
      secret[i].toInt().toChar()
    }).toCharArray(), salt, 65536, 256)
    val secretKey = skf.generateSecret(spec)
    val secretKeySpec = SecretKeySpec(secretKey.encoded, strings[20])
    val cipher = Cipher.getInstance(strings[13])
    cipher.init(mode, secretKeySpec, ivParameterSpec)
    return cipher
  }

  private fun decryptData(secretKey: ByteArray, secureData: ByteArray): JsonObject {
    return try {
      val cipher = createCipher(secretKey, Cipher.DECRYPT_MODE)
      json.decodeFromString(JsonObject.serializer(), cipher.doFinal(secureData).toString(Charsets.UTF_8))
    } catch (e: Throwable) {
      Logger.c(strings[10] + e + strings[14])
      // On any decryption or parse failure the file is truncated and an empty object is returned,
      // so later calls start from an empty store.
      storageFile.writeText("")
      JsonObject(emptyMap())
    }
  }

  private fun encryptData(secretKey: ByteArray, secret: JsonObject): ByteArray {
    return try {
      val cipher = createCipher(secretKey, Cipher.ENCRYPT_MODE)
      cipher.doFinal(json.encodeToString(JsonObject.serializer(), secret).toByteArray(Charsets.UTF_8))
    } catch (e: Throwable) {
      Logger.c(strings[17] + e)
      // An encryption failure returns an empty array, which the callers then write to the file.
      byteArrayOf()
    }
  }
}
