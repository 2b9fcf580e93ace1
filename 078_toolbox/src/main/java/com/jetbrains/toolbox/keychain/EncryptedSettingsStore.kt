/*
 * Stores secrets in one file as a per-service map, serialized to JSON and encrypted with key
 * material from a system property or a fallback string. readSecret and writeSecret each decrypt
 * the whole file, read or change one entry, then re-encrypt the full map and overwrite the file.
 * createCipher builds the cipher for both decrypt and encrypt. Errors are logged and never thrown.
 */
package com.jetbrains.toolbox.keychain

import b.b.GW
import b.b.c.II
import b.b.c.Is
import b.b.c.Iz
import com.jetbrains.toolbox.ItemUtils
import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.tinylog.a.W7

class EncryptedSettingsStore(private val secureSettingsFile: File) : CredentialStore {

  override fun isAvailable(): Boolean = true

  private val salt = byteArrayOf(0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f)

  override fun readSecret(service: String, key: String): String? {
    try {
      val keyMaterial = getKeyMaterial()
      val settings = decrypt(keyMaterial, secureSettingsFile.readBytes())
      val result = settings[service]?.b()?.get(key)?.let { Iz.b(it) }
      // The file is rewritten even on a read; if decrypt failed, this stores an encrypted empty
      // map.
      secureSettingsFile.writeBytes(encrypt(keyMaterial, settings))

      keyMaterial.fill(0)
      return result
    }
    catch (e: Throwable) {
      // A missing file also lands here, so the method returns null.
      W7.i.d(e, strings[4])
    }

    return null
  }

  override fun writeSecret(service: String, key: String, secret: String) {
    try {
      val settings = decrypt(getKeyMaterial(), secureSettingsFile.readBytes()).d().toMutableMap()
      val serviceSettings = settings.computeIfAbsent(service, EmptyStoreFactory).b().d().toMutableMap()
      serviceSettings[key] = Iz.a(secret)
      // serviceSettings is a copy, so it must be put back under service before encrypting.
      settings[service] = Is(serviceSettings)
      secureSettingsFile.writeBytes(encrypt(getKeyMaterial(), Is(settings)))
      getKeyMaterial().fill(0)
    }
    catch (e: Throwable) {
      W7.i.d(e, strings[7])
    }
  }

  /**
   * Uses the system property named by strings[18], or strings[14] when it is unset; each call
   * returns a new array.
   */
  private fun getKeyMaterial() = (System.getProperty(strings[18]) ?: strings[14]).toByteArray()

  private fun createCipher(keyMaterial: ByteArray, cipherMode: Int): Cipher {
    val iv = ByteArray(16)
    val ivParameterSpec = IvParameterSpec(iv)

    val factory = SecretKeyFactory.getInstance(strings[1])
    // Each byte becomes a char by its signed value, so 0xC3 (-61) becomes U+FFC3; 65536 iterations
    // yield a 256-bit key.
    val spec = PBEKeySpec(keyMaterial.map { it.toInt().toChar() }.toCharArray(), salt, 65536, 256)
    val secretKey = factory.generateSecret(spec)

    return Cipher.getInstance(strings[8]).apply { init(cipherMode, SecretKeySpec(secretKey.encoded, strings[11]), ivParameterSpec) }
  }

  private fun decrypt(keyMaterial: ByteArray, encryptedData: ByteArray) = try {
    val cipher = createCipher(keyMaterial, Cipher.DECRYPT_MODE)
    val decryptedJson = cipher.doFinal(encryptedData).toString(Charsets.UTF_8)
    ItemUtils.getMapper().a(decryptedJson).b()
  }
  catch (t: Throwable) {
    W7.i.d("${strings[6]}$t${strings[3]}")
    // Any decrypt or parse failure empties the file and yields an empty map, so the caller's next
    // write starts fresh.
    secureSettingsFile.writeBytes(byteArrayOf())

    Is(emptyMap())
  }

  private fun encrypt(keyMaterial: ByteArray, data: Is): ByteArray {
    // Returns an empty array on failure, which callers write as-is, emptying the file.
    return try {
      val cipher = createCipher(keyMaterial, Cipher.ENCRYPT_MODE)
      @Suppress("UNCHECKED_CAST")
      cipher.doFinal(ItemUtils.getMapper().a(II.b as GW<Is>, data).toByteArray())
    }
    catch (t: Throwable) {
      W7.i.d("${strings[5]}$t")
      byteArrayOf()
    }
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    // The string table is stored as two packed segments of length-prefixed entries, each masked with its own key
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(24)
      var count = 0
      // After each segment's first entry, one char gives the next entry's length: a length char of
      // 3 takes the next three chars.
      for ((data, firstLength, key) in listOf(Triple("", 8, 37), Triple("", 7, 41))) {
        var length = firstLength
        var position = 0
        while (true) {
          table[count++] = unmask(key, maskSingleChar(data.substring(position, position + length)))
          position += length
          if (position >= data.length) break
          length = data[position].code
          position++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun maskSingleChar(value: String): CharArray {
      val chars = value.toCharArray()
      // Only one-char entries get this extra XOR with 0x5d.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5d).toChar()
      }
      return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every 7 positions, so index 8 is XORed with key xor 113.
        val mask = when (index % 7) {
          0 -> 70
          1 -> 113
          2 -> 25
          3 -> 56
          4 -> 109
          5 -> 9
          else -> 93
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
