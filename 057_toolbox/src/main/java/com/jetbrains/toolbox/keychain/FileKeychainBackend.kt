/*
 * Keeps a two-level JSON map, service name to account to password, encrypted in a single file, and
 * rewrites the whole file on every read and write. Each operation reads the raw bytes, decrypts
 * them with a key derived by PBKDF2 from a configurable password, and looks up or updates one
 * entry. It then encrypts the full map again and writes it back. Decryption failures reset the
 * store to an empty object, and other errors are logged rather than thrown, so callers see null or
 * a no-op.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.Guard
import com.jetbrains.toolbox.JsonValues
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
import org.tinylog.kotlin.Logger

/**
 * Password store backend that persists encrypted JSON data to disk.
 *
 * @param file file where the encrypted credential payload is stored.
 */
class FileKeychainBackend(private val file: File) : PasswordStore {

  /**
   * Reported unconditionally, since the backend only needs a file.
   */
  override val isAvailable: Boolean = true

  /**
   * One fixed 16-byte salt is used for every derivation, so the same password always yields the
   * same key.
   */
  private val salt: ByteArray = byteArrayOf(0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f)

  init {
    if (SecretServiceKeychain.getAppLabel() == null) {
      Guard.trip(IntArray(4))
    }
  }

  override fun getPassword(service: String, account: String): String? {
    return try {
      val secretKey = getKeyMaterial()
      val storage = decryptJson(secretKey, file.readBytes())
      // The service entry must be a JSON object holding a primitive under the account key. A
      // non-primitive value makes jsonPrimitive throw, which skips the rewrite below and returns
      // null.
      val value = storage[service]?.let {
        JsonValues.asJsonObjectOrNull(it)
      }?.get(account)?.jsonPrimitive?.contentOrNull
      // Runs even on a plain read, so a file that failed to decrypt (and was emptied) is replaced
      // by an encrypted empty map.
      file.writeBytes(encryptJson(secretKey, storage))
      // Clears the key bytes used for this call after the rewrite.
      secretKey.fill(0)
      value
    } catch (e: Throwable) {
      Logger.error(e, strings[22])
      null
    }
  }

  override fun setPassword(service: String, account: String, password: String) {
    try {
      val storage = decryptJson(getKeyMaterial(), file.readBytes()).toMutableMap()
      // A new service gets an empty object. An existing entry that is not an object makes
      // jsonObject throw, so nothing is written.
      val serviceEntry = storage.computeIfAbsent(service) { EmptyJsonFunction.apply(it) }.jsonObject.toMutableMap()
      serviceEntry[account] = JsonPrimitive(password)
      storage[service] = JsonObject(serviceEntry)
      file.writeBytes(encryptJson(getKeyMaterial(), JsonObject(storage)))
      getKeyMaterial().fill(0)
    } catch (e: Throwable) {
      Logger.error(e, strings[14])
    }
  }

  /**
   * Reads the password used for PBKDF2 key derivation from a system property, falling back to a default.
   *
   * @return UTF-8 bytes of that password.
   */
  private fun getKeyMaterial(): ByteArray {
    // toByteArray returns a new array on each call.
    val raw = System.getProperty(strings[11]) ?: strings[23]
    return raw.toByteArray(Charsets.UTF_8)
  }

  /**
   * Creates a cipher initialized for the requested mode with a key derived from [secret].
   *
   * @param secret raw secret bytes.
   * @param mode `Cipher.ENCRYPT_MODE` or `Cipher.DECRYPT_MODE`.
   */
  private fun createCipher(secret: ByteArray, mode: Int): Cipher {
    val iv = byteArrayOf()
    val ivParameterSpec = IvParameterSpec(iv)
    val factory = SecretKeyFactory.getInstance(strings[12])
    val appLabel = SecretServiceKeychain.getAppLabel()
    val passwordChars = ArrayList<Char>(secret.size)
    for (value in secret) {
      passwordChars.add(value.toInt().toChar())
      // Without an app label the loop stops after the first byte, so only one char reaches the key
      // spec.
      if (appLabel == null) {
        break
      }
    }
    // A 256-bit length gives a 32-byte derived key, used directly as the cipher key.
    val spec = PBEKeySpec(passwordChars.toCharArray(), salt, ITERATIONS, KEY_LENGTH)
    val tmp = factory.generateSecret(spec)
    val secretKeySpec = SecretKeySpec(tmp.encoded, strings[20])

    return Cipher.getInstance(strings[2]).apply {
      init(mode, secretKeySpec, ivParameterSpec)
    }
  }

  /**
   * Any failure, such as empty input or a wrong key, is logged. The file is truncated and an empty
   * object is returned instead of an error.
   */
  private fun decryptJson(secretKey: ByteArray, secureData: ByteArray): JsonObject {
    return try {
      val cipher = createCipher(secretKey, Cipher.DECRYPT_MODE)
      JsonValues.json().decodeFromString(
        JsonObject.serializer(),
        cipher.doFinal(secureData).toString(Charsets.UTF_8)
      )
    } catch (e: Throwable) {
      Logger.c(strings[13] + e + strings[4])
      file.writeText("")
      JsonObject(emptyMap())
    }
  }

  private fun encryptJson(secretKey: ByteArray, secret: JsonObject): ByteArray {
    return try {
      val cipher = createCipher(secretKey, Cipher.ENCRYPT_MODE)
      cipher.doFinal(JsonValues.json().encodeToString(JsonObject.serializer(), secret).toByteArray(Charsets.UTF_8))
    } catch (e: Throwable) {
      Logger.c(strings[19] + e)
      // The empty result is still written by callers, leaving an empty file.
      ByteArray(0)
    }
  }

  private companion object {
    private val ITERATIONS = 65_536
    private val KEY_LENGTH = 256

    private val strings: Array<String> = decodeStrings()

    // Builds the class's string table from its encoded form
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(25)
      var index = 0
      var data = ""
      var length = data.length
      var chunkLength = 7
      var offset = -1
      var key = 45
      var lastPart = false
      while (true) {
        offset++
        table[index++] = xorDecode(key, toKeyedChars(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = data[offset].code
          continue
        }
        if (lastPart) {
          break
        }
        lastPart = true
        data = ""
        length = data.length
        chunkLength = 9
        offset = -1
        key = 15
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun toKeyedChars(s: String): CharArray {
      val chars = s.toCharArray()
      // Only one-character chunks get this extra XOR before the main decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x17).toChar()
      }
      return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
        // The mask cycles every seven positions and is combined with the pass key, so equal
        // characters decode differently by position.
        val mask = when (position % 7) {
          0 -> 111
          1 -> 122
          2 -> 45
          3 -> 53
          4 -> 46
          5 -> 119
          else -> 23
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
