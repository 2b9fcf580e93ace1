/*
 * Reads and writes per-service secrets by decrypting the whole file into an Iu map, changing it
 * and writing it back encrypted. getValue and setValue both take passphrase bytes, call
 * decryptStore and then encryptStore, and each of those builds its own cipher through
 * createCipher. Content that cannot be decrypted or parsed is replaced by an empty store and the
 * file is truncated, so callers go on with nothing stored instead of failing. Errors in the public
 * methods are only logged; getValue then returns null. Algorithm names and log messages index the
 * strings table, which the companion builds once.
 */
package com.jetbrains.toolbox.keychain

import b.b.c.IB
import b.b.c.IK
import b.b.c.Iu
import com.jetbrains.toolbox.ReleaseInfo
import com.jetbrains.toolbox.getSerializer
import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.tinylog.a.W9

/**
 * Implements [KeychainBackend] by storing secrets in a passphrase-protected (PBKDF2-derived key) JSON file.
 *
 * The information store consists of a map of maps:
 * the top-level key is the service, the lower-level key names the secret.
 * The passphrase is read from a system property, with a built-in fallback.
 *
 * @param secureSettingsFile file the encrypted store is serialized into
 */
class EncryptedSettingsStore(private val secureSettingsFile: File) : KeychainBackend {
  override val isAvailable: Boolean = true

  /**
   * Fixed salt, so the same passphrase always derives the same key and files written earlier can
   * be decrypted later.
   */
  private val salt = byteArrayOf(0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f)

  /**
   * Runs only when ReleaseInfo.applicationKey is set; createCipher reads the stored name back
   * through getApplicationName.
   */
  init {
    if (ReleaseInfo.applicationKey != null) {
      setApplicationName("")
    }
  }

  override fun getValue(service: String, key: String): String? {
    try {
      val passPhrase = passphraseBytes()
      val accountStore = decryptStore(passPhrase, secureSettingsFile.readBytes())
      // A missing service or key yields null; otherwise the stored element is passed through IB.b.
      val value = accountStore[service]?.b()?.get(key)?.let { IB.b(it) }
      // The store is written back even on a read, so a file that decryptStore truncated is
      // refilled with an encrypted empty store.
      secureSettingsFile.writeBytes(encryptStore(passPhrase, accountStore))
      passPhrase.fill(0)
      return value
    } catch (t: Throwable) {
      // Any failure, including a file read error, is logged and control falls through to return
      // null.
      W9.i.d(t, strings[2])
    }
    return null
  }

  override fun setValue(service: String, key: String, value: String) {
    try {
      val passPhrase = passphraseBytes()
      val accountStore = decryptStore(passPhrase, secureSettingsFile.readBytes()).d().toMutableMap()
      // An unknown service gets an empty inner Iu from EmptyStoreFunction, and its map is copied
      // for editing; on an empty file, setting (s, k, v) gives {s: {k: IB.a(v)}}.
      val old = accountStore.computeIfAbsent(service, EmptyStoreFunction.instance).b().d().toMutableMap()
      old[key] = IB.a(value)
      accountStore[service] = Iu(old)
      // The whole outer map is re-encrypted and replaces the file.
      secureSettingsFile.writeBytes(encryptStore(passPhrase, Iu(accountStore)))
      passPhrase.fill(0)
    } catch (t: Throwable) {
      W9.i.d(t, strings[16])
    }
  }

  private fun passphraseBytes(): ByteArray {
    // A new array is returned on each call, so callers can zero it without affecting later calls.
    val s = System.getProperty(strings[8]) ?: strings[22]
    val bytes = s.toByteArray()
    return bytes
  }

  private fun createCipher(passPhrase: ByteArray, mode: Int): Cipher {
    val iv = ByteArray(16) // all-zero IV
    val ivSpec = IvParameterSpec(iv)

    val factory = SecretKeyFactory.getInstance(PBKDF2_HASH)

    val name = getApplicationName()
    // Each byte is widened to a Char because PBEKeySpec takes a char array.
    val passChars = ArrayList<Char>(passPhrase.size)
    for (b in passPhrase) {
      passChars.add(b.toChar())
      // only the first byte is taken when no application name is set
      if (name == null) break
    }
    // PBKDF2 with 65536 iterations gives 256 key bits, which SecretKeySpec labels with the
    // algorithm in KEY.
    val spec = PBEKeySpec(passChars.toCharArray(), salt, 65536, 256)
    val tmp = factory.generateSecret(spec)
    val secretKey = SecretKeySpec(tmp.encoded, KEY)
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(mode, secretKey, ivSpec)
    return cipher
  }

  private fun decryptStore(passPhrase: ByteArray, ciphertext: ByteArray): Iu {
    try {
      val cipher = createCipher(passPhrase, Cipher.DECRYPT_MODE)
      return getSerializer().a(String(cipher.doFinal(ciphertext))).b()
    } catch (t: Throwable) {
      // A decrypt or parse failure is logged, the file is truncated and an empty store is
      // returned.
      W9.i.d(strings[18] + t + strings[12])
      secureSettingsFile.writeText("")
      return Iu(emptyMap())
    }
  }

  private fun encryptStore(passPhrase: ByteArray, accountStore: Iu): ByteArray {
    try {
      val cipher = createCipher(passPhrase, Cipher.ENCRYPT_MODE)
      // The store is serialized with IK.b, and the text's bytes are what get encrypted.
      return cipher.doFinal(getSerializer().a(IK.b, accountStore).toByteArray())
    } catch (t: Throwable) {
      W9.i.d(strings[11] + t)
      // Callers write this empty array, which leaves the file empty.
      return ByteArray(0)
    }
  }
  companion object {
    /**
     * These getters index the decoded table on each access.
     */
    private val TRANSFORMATION get() = strings[23]
    private val KEY get() = strings[13]
    private val PBKDF2_HASH get() = strings[15]

    private val strings: Array<String> = decodeStrings()

    // Decodes the masked string table: two blobs of parts, each part after the first preceded by its length.
    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(24)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var partLength = 7
      var pos = -1
      var mask = 111
      var lastBlob = false
      while (true) {
        pos++
        decoded[count++] = unmask(mask, toChars(blob.substring(pos, pos + partLength)))
        pos += partLength
        if (pos < blobLength) {
          // The char after a part holds the length of the next part.
          partLength = blob[pos].code
          continue
        }
        if (lastBlob) break
        blob = ""
        blobLength = blob.length
        partLength = 9
        pos = -1
        mask = 113
        lastBlob = true
      }
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      // A part of one char gets an extra xor with 0x5a before unmasking.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5a).toChar()
      }
      return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // Position values repeat every seven chars, and each is xored with the blob's key.
        val step = when (i % 7) {
          0 -> 33
          1 -> 33
          2 -> 123
          3 -> 113
          4 -> 3
          5 -> 109
          else -> 90
        }
        chars[i] = (chars[i].code xor (key xor step)).toChar()
      }
      // intern makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
