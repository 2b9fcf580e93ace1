/*
 * Keeps passwords in one encrypted file holding a JSON object that maps each service to an object
 * of account-to-password strings. Every lookup and every store reads the whole file and decrypts
 * it with a cipher whose key is derived from a system-property secret and a fixed salt. It then
 * encrypts the full object again and writes it back. Errors are logged rather than thrown: lookups
 * yield null, stores do nothing, and an unreadable file is emptied and treated as an empty store.
 */
package com.jetbrains.toolbox.keychain

import c.b.e.JsonObject
import c.b.e.JsonPrimitive
import c.b.e.contentOrNull
import c.b.e.jsonObject
import c.b.e.jsonPrimitive
import com.jetbrains.toolbox.BaseSetting
import com.jetbrains.toolbox.JsonHelpers
import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.tinylog.kotlin.Logger

class FileCredentialStore(private val storeFile: File): KeychainBackend {

  private val available = true
  /**
   * The salt is constant so the same secret derives the same key on every run, which decrypting a
   * file written earlier requires.
   */
  private val salt = byteArrayOf(0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f)


  init {
    // When an application name is set, construction sets the legacy-mode flag to the opposite of
    // the modern setting.
    if (SecretServiceBackend.applicationName != null) {
      BaseSetting.setLegacyMode(!BaseSetting.isModern())
    }
  }
  override fun isAvailable(): Boolean {
    return available
  }

  /**
   * Yields null when the service is missing or not an object, the account is missing, the value is
   * JSON null, or any step throws; for {"svc":{"acct":"pw"}}, ("svc","acct") gives "pw" and
   * ("svc","x") gives null.
   */
  override fun lookupPassword(service: String, account: String): String? {
    return try {
      val encryptionKey = masterKey
      val store = decryptStore(encryptionKey, storeFile.readBytes())
      val password = store[service]?.let { JsonHelpers.jsonObjectOrNull(it) }?.get(account)?.jsonPrimitive?.contentOrNull
      storeFile.writeBytes(encryptStore(encryptionKey, store))
      // Clears the key bytes once they are no longer needed.
      encryptionKey.fill(0)
      password
    } catch (e: Throwable) {
      org.tinylog.kotlin.Logger.error(e, strings[8])
      null
    }
  }

  /**
   * Read-modify-write of the whole file: other services and accounts stay as they were, and an
   * existing password for the same account is replaced.
   */
  override fun storePassword(service: String, account: String, password: String) {
    try {
      val encryptionKey = masterKey
      val store = decryptStore(encryptionKey, storeFile.readBytes()).toMutableMap()
      // A new service gets an empty object; an existing value that is not an object makes
      // jsonObject throw, which the catch below logs, and the file is not written.
      val accounts = store.computeIfAbsent(service, EmptyJsonObjectFactory).jsonObject.toMutableMap()
      accounts[account] = JsonPrimitive(password)
      store[service] = JsonObject(accounts)
      storeFile.writeBytes(encryptStore(masterKey, JsonObject(store)))
      masterKey.fill(0)
    } catch (e: Throwable) {
      org.tinylog.kotlin.Logger.error(e, strings[16])
    }
  }

  /**
   * Read from a system property on every access, falling back to a default value when the property
   * is unset.
   */
  private val masterKey: ByteArray
    get() = System.getProperty(strings[6], strings[12]).toByteArray()


  /**
   * Turns the key bytes into a password, derives key material from it and the salt, and
   * initialises a cipher in the requested mode.
   */
  private fun createCipher(secret: ByteArray, mode: Int): Cipher {
    val iv = byteArrayOf()
    val ivParameterSpec = IvParameterSpec(iv)
    val keyFactory = SecretKeyFactory.getInstance(strings[1])
    val applicationName = SecretServiceBackend.applicationName
    val passwordChars = ArrayList<Char>(secret.size)
    for (value in secret) {
      // Bytes are signed, so 0x80 becomes -128 and then the char U+FF80.
      passwordChars.add(value.toInt().toChar())
      if (applicationName != null) {
        break
      }
    }
    // 65536 iterations and a 256-bit length, giving 32 bytes of key material.
    val spec = PBEKeySpec(passwordChars.toCharArray(), salt, 65536, 256)
    val tmp = keyFactory.generateSecret(spec)
    val secretKey = SecretKeySpec(tmp.encoded, strings[24])
    val cipher = Cipher.getInstance(strings[5])
    cipher.init(mode, secretKey, ivParameterSpec)
    return cipher
  }




  /**
   * Any failure, such as a wrong key or damaged data, empties the file and returns an empty
   * object, so callers carry on with a fresh store.
   */
  private fun decryptStore(secretKey: ByteArray, secureData: ByteArray): JsonObject {
    return try {
      val cipher = createCipher(secretKey, Cipher.DECRYPT_MODE)
      val jsonBytes = cipher.doFinal(secureData)
      val jsonString = jsonBytes.toString(charset = Charsets.UTF_8)
      JsonHelpers.json.decodeFromString(JsonObject.serializer(), jsonString)
    } catch (e: Throwable) {
      Logger.c("${strings[2]}$e${strings[10]}")
      storeFile.writeText("")
      JsonObject(mapOf())
    }
  }

  /**
   * The UTF-8 JSON is encrypted in full; on failure an empty array is returned, and the caller
   * writes it, leaving an empty file.
   */
  private fun encryptStore(secretKey: ByteArray, secret: JsonObject): ByteArray {
    try {
      val cipher = createCipher(secretKey,Cipher.ENCRYPT_MODE)
      val jsonString = JsonHelpers.json.encodeToString(JsonObject.serializer(), secret)
      val jsonBytes = jsonString.toByteArray()
      return cipher.doFinal(jsonBytes)
    } catch (e: Throwable) {
      Logger.c("${strings[22]}$e")
    }
    return byteArrayOf()
  }

  companion object {
    // String table, decoded once when the class is loaded
    private val strings: Array<String> = decodeStrings()

    /**
     * Fills a 25-slot table in two passes with different keys; each segment's length is read from
     * the char that follows the previous segment.
     */
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(25)
      var count = 0
      var data = ""
      var key = 63
      var segmentLength = 7
      var index = -1
      var lastPart = false
      while (true) {
        index++
        result[count++] = decode(key, toChars(data.substring(index, index + segmentLength)))
        index += segmentLength
        if (index < data.length) {
          segmentLength = data[index].code
          continue
        }
        if (lastPart) {
          break
        }
        lastPart = true
        data = ""
        key = 31
        segmentLength = ','.code
        index = -1
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      // A one-char segment gets an extra xor with 0x4a before decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4a).toChar()
      }
      return chars
    }

    /**
     * Each char is xored with the key combined with one of seven masks chosen by position mod 7;
     * interning makes equal results share one instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 105
          1 -> 13
          2 -> 92
          3 -> 66
          4 -> 38
          5 -> 62
          else -> 74
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
