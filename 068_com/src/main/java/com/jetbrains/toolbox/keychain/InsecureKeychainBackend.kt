/*
 * Keeps passwords in one file as an encrypted JSON object keyed first by service and then by
 * account. Each get or set builds a cipher key from a system property value and the fixed salt,
 * decrypts the whole file, reads or changes one nested entry, and writes the object back
 * encrypted. Log messages and algorithm names come from a string table that the companion builds
 * once. Errors are logged and swallowed: getPassword then returns null and setPassword returns
 * normally.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toObject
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

class InsecureKeychainBackend(private val secureSettingsFile: File) : KeychainBackend {
  /**
   * A constant true, so this backend reports itself usable on every platform.
   */
  override val isAvailable: Boolean = true

  companion object {
    /**
     * Filled once by the companion init and read only by index (0, 3, 4, 6, 8, 11, 14, 16, 20,
     * 21).
     */
    private val strings: Array<String>

    // Unpacks the encoded string table: length-prefixed chunks, each XOR-masked with a key.
    init {
      val decoded = Array(24) { "" }
      var index = 0
      var data = ""
      var dataLength = data.length
      // Each chunk's length is the code of the character just before it, so this loop reads that
      // length, unmasks that many characters, and moves past them.
      var chunkLength = ' '.code
      var offset = -1
      outer@ while (true) {
        var key = 76
        offset++
        var chunk = data.substring(offset, offset + chunkLength)
        var stage = -1
        while (true) {
          decoded[index++] = unmask(key, prepare(chunk))
          offset += chunkLength
          // Stage 0 means the loop is in the second segment, which uses key 59; reading stops once
          // the offset passes its end.
          if (stage == 0) {
            if (offset < dataLength) {
              chunkLength = data[offset].code
            } else {
              break@outer
            }
          } else {
            if (offset < dataLength) {
              chunkLength = data[offset].code
              continue@outer
            }
            // When the first segment, which uses key 76, is used up, reading switches to the
            // second segment with a starting chunk length of ','.code, which is 44.
            data = ""
            dataLength = data.length
            chunkLength = ','.code
            offset = -1
          }
          key = 59
          offset++
          chunk = data.substring(offset, offset + chunkLength)
          stage = 0
        }
      }
      strings = decoded
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A one-character chunk gets an extra XOR with 0x6c before unmask applies the shared
        // masks.
        chars[0] = (chars[0].code xor 0x6c).toChar()
      }
      return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every 7 positions, and each character is XORed with key xor mask; for
        // example, key 76 at position 0 gives 76 xor 36 = 104.
        val mask = when (i % 7) {
          0 -> 36
          1 -> 55
          2 -> 100
          3 -> 84
          4 -> 38
          5 -> 26
          else -> 108
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal table entries share one instance.
      return String(chars).intern()
    }
  }

  private val salt = "SALT_PLACEHOLDER".toByteArray(Charsets.UTF_8)

  override fun getPassword(service: String, account: String): String? =
    runCatching {
      val passwordBytes = getPasswordBytes()
      val settings = decryptSecureSettings(passwordBytes, secureSettingsFile.readBytes())
      // A missing service or account, or a JSON null value, yields null here.
      val password = settings[service]?.toObject()?.get(account)?.jsonPrimitive?.contentOrNull
      // The file is re-encrypted and rewritten even on a plain read.
      secureSettingsFile.writeBytes(encryptSecureSettings(passwordBytes, settings))
      passwordBytes.fill(0)
      password
    }.onFailure { Logger.error(it, strings[0]) }.getOrNull()

  override fun setPassword(service: String, account: String, password: String) {
    runCatching {
      val passwordBytes = getPasswordBytes()
      val settings = decryptSecureSettings(passwordBytes, secureSettingsFile.readBytes()).toMutableMap()
      // A new service starts as an empty object, and putting the account into a copy replaces any
      // earlier password for that account.
      val serviceObj = settings.computeIfAbsent(service) { JsonObject(emptyMap()) }
      settings[service] = JsonObject(serviceObj.jsonObject.toMutableMap().apply { put(account, JsonPrimitive(password)) })
      secureSettingsFile.writeBytes(encryptSecureSettings(passwordBytes, JsonObject(settings)))
      passwordBytes.fill(0)
    }.onFailure { Logger.error(it, strings[14]) }
  }

  private fun getPasswordBytes(): ByteArray {
    // The fallback entry is used when the property is unset.
    val home = System.getProperty(strings[16]) ?: strings[21]
    return home.toByteArray(Charsets.UTF_8)
  }

  private fun initCipher(secret: ByteArray, mode: Int): Cipher {
    // The IV is the same 16 bytes on every call, so decryption works without an IV stored in the
    // file.
    val iv = IvParameterSpec(ByteArray(16))
    val factory = SecretKeyFactory.getInstance(strings[3])
    // Each secret byte becomes one char; 65536 iterations produce a 256-bit key whose encoded
    // bytes become the cipher key.
    val key = factory.generateSecret(PBEKeySpec(secret.map { it.toChar() }.toCharArray(), salt, 65536, 256))
    val aes = SecretKeySpec(key.encoded, strings[4])
    val cipher = Cipher.getInstance(strings[20])
    cipher.init(mode, aes, iv)
    return cipher
  }

  private fun decryptSecureSettings(secretKey: ByteArray, secureData: ByteArray): JsonObject =
    runCatching {
      val cipher = initCipher(secretKey, Cipher.DECRYPT_MODE)
      jsonx.decodeFromString<JsonObject>(JsonObject.serializer(), cipher.doFinal(secureData).toString(Charsets.UTF_8))
    }.getOrElse {
      Logger.error("${strings[6]}$it${strings[11]}")
      // If decryption or parsing fails, the file is emptied and an empty object is returned, so
      // the next write starts from nothing.
      secureSettingsFile.writeText("")
      JsonObject(emptyMap())
    }

  private fun encryptSecureSettings(secretKey: ByteArray, secret: JsonObject): ByteArray =
    runCatching {
      val cipher = initCipher(secretKey, Cipher.ENCRYPT_MODE)
      val string = jsonx.encodeToString<JsonObject>(JsonObject.serializer(), secret)
      cipher.doFinal(string.toByteArray(Charsets.UTF_8))
    }.getOrElse {
      // On failure this logs the error and returns an empty array.
      Logger.error(strings[8] + it)
      byteArrayOf()
    }
}
