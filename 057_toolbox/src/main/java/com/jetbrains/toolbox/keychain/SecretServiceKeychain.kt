/*
 * Reads and stores passwords through a native secret library loaded with JNA. If loading fails,
 * library stays null, so lookups return null and stores do nothing. Each call turns service,
 * account and password into native string pointers held by nested use blocks, so all are released
 * after the native call. The schema and both attribute keys are lazy: the first lookup or store
 * builds the schema, which in turn forces serviceKey and accountKey.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import org.tinylog.kotlin.Logger

class SecretServiceKeychain : PasswordStore {

  companion object {
    var appLabel: String? = ""

    // Strings are kept scrambled and unpacked once when the class is loaded.
    private val strings = arrayOfNulls<String>(7).also {
      val next = unpack(it, 0, "", 8, 116)
      // The second blob continues at the index the first returned, filling the 7-slot array.
      unpack(it, next, "", 7, 51)
    }

    // Each blob holds segments; the char after a segment gives the length of the next one.
    private fun unpack(target: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
      var index = start
      var length = firstLength
      var position = 0
      while (true) {
        target[index++] = descramble(key, toChars(blob.substring(position, position + length)))
        position += length
        if (position >= blob.length) {
          return index
        }
        length = blob[position].code
        position++
      }
    }

    private fun toChars(segment: String): CharArray {
      val chars = segment.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x12).toChar()
      }
      return chars
    }

    private fun descramble(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 5
          1 -> 32
          2 -> 4
          3 -> 67
          4 -> 23
          5 -> 17
          else -> 18
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * A load failure is logged with its message and leaves the field null, which isAvailable
   * reports.
   */
  internal val library = try {
    Native.load<SecretLibrary>(strings[0], SecretLibrary::class.java)
  }
  catch (e: Throwable) {
    Logger.info("${strings[1]}${e.message}")
    null
  }

  override fun isAvailable(): Boolean = library != null

  override fun getPassword(service: String, account: String): String? {
    if (!isAvailable()) return null
    service.stringPointer().use { servicePointer ->
      account.stringPointer().use { application ->
        val errorPtr = GErrorByRef()
        // Returning from inside use still closes both pointers. Attributes go as key/value pairs
        // ended by null.
        return library!!.secret_password_lookup_sync(schema, null, errorPtr, serviceKey, servicePointer, accountKey, application, null)
      }
    }
  }

  override fun setPassword(service: String, account: String, password: String) {
    if (!isAvailable()) return
    service.stringPointer().use { servicePointer ->
      account.stringPointer().use { application ->
        password.stringPointer().use { passwordToStore ->
          val errorPtr = GErrorByRef()
          // servicePointer is passed twice: as the third argument and as the value after
          // serviceKey.
          library?.secret_password_store_sync(schema, null, servicePointer, passwordToStore, null, errorPtr, serviceKey, servicePointer, accountKey,
            application, null)
        }
      }
    }
  }

  /**
   * Computed once per keychain on first access; SecretSchemaProvider reads library, serviceKey and
   * accountKey.
   */
  private val schema by lazy(SecretSchemaProvider(this))
  internal val serviceKey by lazy(ServiceKeyInitializer)
  internal val accountKey by lazy(AccountKeyInitializer)
}
