/*
 * Keeps field values per key in one file whose whole content is an encrypted, serialized map of
 * key to field map. Every read or write derives key bytes from a system property or a fallback,
 * decrypts the whole file into an It, reads or updates it, re-encrypts and rewrites the file, then
 * zeroes the key bytes. A failed decryption empties the file and yields an empty map, so
 * unreadable content counts as no stored values.
 */
package com.jetbrains.toolbox.keychain

import b.b.c.IA
import b.b.c.IJ
import b.b.c.It
import com.jetbrains.toolbox.getDefaultMapper
import com.jetbrains.toolbox.isNotDebug
import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.tinylog.a.W8

class EncryptedSettingsStore(private val settingsFile: File) : KeychainBackend {
  override val isEnabled: Boolean = true
  private val salt = byteArrayOf(0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f)

  init {
    // Outside debug mode, each construction inverts the shared SecretServiceBackend.isDisabled
    // flag, so a second instance flips it back.
    val wasDisabled = SecretServiceBackend.isDisabled
    if (isNotDebug) {
      SecretServiceBackend.isDisabled = !wasDisabled
    }
  }

  /**
   * Returns null if the key or field is absent or anything throws; even a plain read re-encrypts
   * and rewrites the file.
   */
  override fun getSecureValue(key: String, field: String): String? {
    var result: String? = null
    try {
      val secretKey = keyBytes
      val settings = decryptSettings(secretKey, settingsFile.readBytes())
      // Safe calls give null when the key has no entry or the field is missing; a found value is
      // returned through IA.b.
      result = settings[key]?.b()?.get(field)?.let { IA.b(it) }
      settingsFile.writeBytes(encryptSettings(secretKey, settings))
      secretKey.fill(0)
    } catch (t: Throwable) {
      W8.i.d(t, decodedStrings[17])
    }
    return result
  }

  override fun setSecureValue(key: String, field: String, value: String) {
    try {
      val secretKey = keyBytes
      val decrypted =
        decryptSettings(secretKey, settingsFile.readBytes()).e().toMutableMap()
      // computeIfAbsent adds an empty field map for a new key, which is then copied into a mutable
      // map so the field can be set.
      val product = decrypted.computeIfAbsent(key, EmptyMapFunction).b().e().toMutableMap()
      // Stored through IA.a; getSecureValue reads values back through IA.b.
      product[field] = IA.a(value)
      decrypted[key] = It(product)
      settingsFile.writeBytes(encryptSettings(secretKey, It(decrypted)))
      secretKey.fill(0)  // clear the memory after use
    } catch (t: Throwable) {
      W8.i.d(t, decodedStrings[7])
    }
  }

  /**
   * Evaluated on each access, so every call gets a new array that the caller may zero; uses a
   * fallback string when the property is unset.
   */
  private val keyBytes: ByteArray
    get() = (System.getProperty(decodedStrings[1]) ?: decodedStrings[3]).toByteArray()

  private fun createCipher(key: ByteArray, cipherMode: Int): Cipher {
    val iv = ByteArray(16)
    val ivSpec = IvParameterSpec(iv)
    val skf = SecretKeyFactory.getInstance(decodedStrings[6])
    // Key bytes are widened to chars one by one and stretched over 65536 iterations into 256 bits,
    // with the same salt and IV each time so both modes derive matching parameters.
    val spec = PBEKeySpec(key.map { it.toChar() }.toCharArray(), salt, 65536, 256)
    val secret = skf.generateSecret(spec)
    val secretKey = SecretKeySpec(secret.encoded, decodedStrings[21])
    val cipher = Cipher.getInstance(decodedStrings[23])
    cipher.init(cipherMode, secretKey, ivSpec)
    return cipher
  }

  private fun decryptSettings(key: ByteArray, settings: ByteArray): It {
    return try {
      val cipher = createCipher(key, Cipher.DECRYPT_MODE)
      getDefaultMapper().a(String(cipher.doFinal(settings))).b()
    } catch (t: Throwable) {
      W8.i.d(decodedStrings[9] + t + decodedStrings[0])
      // Truncating the file means the next write starts from the empty map returned here.
      settingsFile.writeText("")
      It(emptyMap())
    }
  }

  private fun encryptSettings(key: ByteArray, settings: It): ByteArray {
    return try {
      val cipher = createCipher(key, Cipher.ENCRYPT_MODE)
      cipher.doFinal(getDefaultMapper().a(IJ.b, settings).toByteArray())
    } catch (t: Throwable) {
      W8.i.d(decodedStrings[18] + t)
      // The caller then writes an empty file, which a later decrypt turns into an empty map.
      byteArrayOf()
    }
  }

  companion object {
    // Decodes the length-prefixed string table
    private val decodedStrings: Array<String> = run {
      // Fills 24 slots from two encoded segments; each chunk's length is read from the char just
      // before it.
      val result = arrayOfNulls<String>(24)
      var count = 0
      var encoded = ""
      var chunkLength = ','.toInt()
      var index = -1
      var seed = 21
      var lastPart = false
      while (true) {
        index++
        result[count++] = decodeString(seed, prepareChars(encoded.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < encoded.length) {
          chunkLength = encoded[index].toInt()
          continue
        }
        // When the first segment is used up, the loop switches once to the second segment with a
        // new seed and first length; the second end stops it.
        if (lastPart) {
          break
        }
        lastPart = true
        encoded = ""
        chunkLength = '\u001a'.toInt()
        index = -1
        seed = 97
      }
      @Suppress("UNCHECKED_CAST")
      result as Array<String>
    }

    private fun prepareChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 8).toChar()
      }
      return chars
    }

    private fun decodeString(seed: Int, chars: CharArray): String {
      chars.forEachIndexed { index, c ->
        chars[index] = (c.toInt() xor (seed xor when (index % 7) {
          0 -> 100
          1 -> 46
          2 -> 49
          3 -> 108
          4 -> 35
          5 -> 25
          else -> 8
        })).toChar()
      }

      return String(chars).intern()
    }
  }
}
