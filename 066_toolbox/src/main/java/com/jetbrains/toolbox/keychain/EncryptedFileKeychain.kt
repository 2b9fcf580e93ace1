/*
 * Keeps passwords in one file as an encrypted JSON object that maps each service to an object of
 * account-to-password entries. Each get or set reads the whole file, decrypts it with a cipher
 * keyed from masterKey and the fixed salt, reads or changes one entry, then encrypts and writes
 * the whole object back. Every failure is logged and swallowed, so reads return null and writes
 * return normally. Property names, algorithm names and log text come from the companion's strings
 * table, which is built once when the class loads.
 */
package com.jetbrains.toolbox.keychain

import c.b.e.JsonObject
import c.b.e.JsonPrimitive
import c.b.e.contentOrNull
import c.b.e.jsonObject
import c.b.e.jsonPrimitive
import com.jetbrains.toolbox.asJsonObjectOrNull
import com.jetbrains.toolbox.jsonCodec
import java.io.File
import javax.crypto.Cipher
import javax.crypto.Cipher.DECRYPT_MODE
import javax.crypto.Cipher.ENCRYPT_MODE
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.tinylog.kotlin.Logger

/**
 * An encrypted file-based backend for retrieving and storing passwords.
 */
class EncryptedFileKeychain(private val file: File) : CredentialStore {

  override val isAvailable: Boolean = true

  override fun getPassword(service: String, account: String): String? {
    return try {
      val masterKey = masterKey
      val store = decryptStore(masterKey, file.readBytes())
      val plainPass = store[service]?.asJsonObjectOrNull()?.get(account)?.jsonPrimitive?.contentOrNull
      // The store is written back even on a read, so a file that failed to decrypt ends up holding
      // an encrypted empty object.
      file.writeBytes(encryptStore(masterKey, store))
      // The masterKey getter builds a new array on each access, so only this local copy is zeroed.
      masterKey.fill(0)
      plainPass
    }
    catch (error: Throwable) {
      Logger.error(error, strings[3])
      null
    }
  }

  override fun setPassword(service: String, account: String, password: String) {
    try {
      // Copies the store, replaces the service's account map with a copy holding the new password,
      // and wraps the result as a JsonObject again; an existing password for the account is
      // overwritten.
      val jsonSecret = decryptStore(masterKey, file.readBytes())
        .toMutableMap()
        .also { secrets ->
          secrets.computeIfAbsent(service) { key ->
            JsonObject(mapOf())
          }.jsonObject.toMutableMap().also { old ->
            old[account] = JsonPrimitive(password)
          }.also {
            secrets[service] = JsonObject(it)
          }
        }.let {
          JsonObject(it)
        }
      file.writeBytes(encryptStore(masterKey, jsonSecret))
      masterKey.fill(0)
    }
    catch (error: Throwable) {
      Logger.error(error, strings[1])
    }
  }

  /**
   * Read from a system property on every access, with a table default; the bytes are UTF-8.
   */
  private val masterKey: ByteArray
    get() = (System.getProperty(strings[5]) ?: strings[23])
      .toByteArray()

  private val salt = byteArrayOf(0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f)

  /// Derives a key from the secret and builds a cipher in the given mode
  private fun createCipher(secret: ByteArray, mode: Int): Cipher {

    val iv = IvParameterSpec(ByteArray(0))

    val factory = SecretKeyFactory.getInstance(strings[24])
    // Each byte becomes a char by its signed value, so 0xC3 (-61) becomes char 0xFFC3 rather than
    // its Latin-1 value.
    val password: CharArray = secret.map { it.toInt().toChar() }.toCharArray()
    // 65536 iterations, with a 256-bit key length, so the derived key is 32 bytes.
    val spec = PBEKeySpec(password, salt, 65536, 256)
    val tmp = factory.generateSecret(spec)
    val secretKey = SecretKeySpec(tmp.encoded, strings[6])

    return Cipher.getInstance(strings[0]).apply {
      init(mode, secretKey, iv)
    }
  }

  private fun decryptStore(secretKey: ByteArray, secureData: ByteArray): JsonObject {
    return try {
      jsonCodec.decodeFromString(
        JsonObject.serializer(),
        String(createCipher(secretKey, DECRYPT_MODE).doFinal(secureData))
      )
    }
    catch (throwable: Throwable) {
      Logger.c("${strings[12]}$throwable${strings[18]}")
      // Any decrypt or parse failure empties the file and gives an empty store, so callers carry
      // on as if nothing had been saved.
      file.writeText("")
      JsonObject(mapOf())
    }
  }

  private fun encryptStore(secretKey: ByteArray, secret: JsonObject): ByteArray =
    try {
      createCipher(secretKey, ENCRYPT_MODE).doFinal(jsonCodec.encodeToString(JsonObject.serializer(), secret).toByteArray())
    }
    catch (throwable: Throwable) {
      Logger.c("${strings[21]}$throwable")
      // The caller then writes this empty array, which leaves the file empty.
      ByteArray(0)
    }

  companion object {
    private val strings: Array<String>

    init {
      val decoded = arrayOfNulls<String>(25)
      // two packed blocks of length-prefixed chunks, each decoded with its own key
      val count = unpackBlock("", 20, 9, decoded, 0)
      // The second block fills the slots after the first, starting at the count the first call
      // returned.
      unpackBlock("", 9, 64, decoded, count)
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    private fun unpackBlock(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var offset = 0
      var chunkLength = firstLength
      while (true) {
        into[count++] = decodeString(key, decodeChars(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= packed.length) {
          return count
        }
        // The char right after each chunk holds the next chunk's length as its code.
        chunkLength = packed[offset].code
        offset++
      }
    }

    private fun decodeChars(s: String): CharArray {
      val chars: CharArray = s.toCharArray()
      if (chars.size < 2) {
        // Only one-char chunks get this extra xor with 26; longer chunks pass through unchanged
        // before decodeString.
        chars[0] = (chars[0].code xor 26).toChar()
      }
      return chars
    }

    private fun decodeString(i: Int, cs: CharArray): String {
      val length = cs.size
      val cs1 = cs
      val i1 = i
      var i2 = 0
      while (true) {
        if (length <= i2) {
          return String(cs1).intern()
        }
        val i5: Int = i1
        val i6: Int = i2
        val c1: Char = cs1[i6]
        // The mask repeats every 7 positions: at index 8, 8 % 7 = 1 picks 41, so that char is
        // xored with key xor 41.
        val i7: Int = when (i2 % 7) {
          0 -> 86
          1 -> 41
          2 -> 122
          3 -> 27
          4 -> 120
          5 -> 29
          else -> 26
        }
        cs1[i6] = (c1.code xor (i5 xor i7)).toChar()
        i2++
      }
    }
  }


}
