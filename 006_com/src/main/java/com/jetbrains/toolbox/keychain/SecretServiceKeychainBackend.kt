/*
 * Stores and looks up passwords in the Linux Secret Service through libsecret, loaded with JNA.
 * The library is loaded once per instance, and a null result marks the backend as unavailable,
 * which makes both operations return early. The schema, named by a table prefix plus the
 * installation hash, and the attribute-name pointers are created lazily on first use and then
 * reused. Each entry carries two attributes: one named by the installation hash holding the
 * service, and one named "account" holding the account. A lookup therefore finds what a store with
 * the same service and account wrote.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.kotlin.Logger

/**
 * Default backends on Linux for keychain
 */
class SecretServiceKeychainBackend : KeychainBackend {

  /**
   * Native lib connection
   */
  private val library: SecretLibrary? = try {
    // A load failure is logged and leaves library null instead of failing construction.
    Native.load(messages[1], SecretLibrary::class.java)
  } catch (t: Throwable) {
    Logger.info("${messages[3]}${t.message}")
    null
  }

  /**
   * Schema for keychain
   */
  private val schema by lazy {
    // Because this uses it!!, schema must be read only after isAvailable() returns true, as both
    // public methods check first; otherwise it throws NullPointerException.
    library.let {
      val schemeName = "${messages[2]}${AppPaths.getInstallationHash()}"
      // toArray(2) lays out a contiguous native array of two structures. Pointer.NULL ends the
      // variable argument list.
      it!!.secret_schema_new(
        schemeName,
        SecretLibrary.SecretSchemaFlags.SECRET_SCHEMA_NONE.value,
        SecretAttributeDescription(messages[0], SecretLibrary.SecretAttributeType.SECRET_ATTR_TYPE_STRING).toArray(2),
        Pointer.NULL
      )!!
    }
  }

  private val serviceKey by lazy {
    // The installation hash serves as an attribute name, not a value; unlike the per-call
    // pointers, this one is not closed.
    AppPaths.getInstallationHash().stringPointer()!!
  }

  private val accountKey by lazy {
    "account".stringPointer()!!
  }

  override fun isAvailable(): Boolean = library != null

  override fun loadPassword(service: String, account: String): String? {
    // Returns null both when the library is absent and when the lookup finds nothing.
    if (!isAvailable()) return null

    // The nested use blocks close each temporary native string once the call returns.
    service.stringPointer().use { serviceName ->
      account.stringPointer().use { accountValue ->
        val error = GErrorByRef()
        // Attributes follow as name/value pointer pairs ending in Pointer.NULL. They must match
        // the pairs written by storePassword for a stored entry to be found.
        return library!!.secret_password_lookup_sync(
          schema,
          null,
          error,
          serviceKey,
          serviceName,
          accountKey,
          accountValue,
          Pointer.NULL
        )
      }
    }
  }

  override fun storePassword(service: String, account: String, password: String) {
    if (!isAvailable()) return

    service.stringPointer().use { serviceName ->
      account.stringPointer().use { accountValue ->
        password.stringPointer().use { passwordValue ->
          val error = GErrorByRef()
          // Passes the schema, a null collection, the service as label, the password, a null
          // cancellable and the error holder. Then come the same two attribute pairs as
          // loadPassword, ending in Pointer.NULL.
          library?.secret_password_store_sync(
            schema,
            null,
            serviceName,
            passwordValue,
            null,
            error,
            serviceKey,
            serviceName,
            accountKey,
            accountValue,
            Pointer.NULL
          )
        }
      }
    }
  }

  companion object {
    private val messages: Array<String> = decodeMessages()

    private fun decodeMessages(): Array<String> {
      val result = arrayOfNulls<String>(7)
      val count = unpack("", 7, 35, result, 0)
      unpack("", 7, 118, result, count)
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    // Splits a packed string into length-prefixed chunks and decodes each one into target, starting at start.
    private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var position = -1
      // With firstLength 7, the first chunk is packed[0, 7); the character at 7 gives the next
      // length and that chunk starts at 8.
      while (true) {
        position++
        target[index++] = decode(key, chunkChars(packed.substring(position, position + length)))
        position += length
        if (position >= packed.length) return index
        length = packed[position].code
      }
    }

    private fun chunkChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // A one-character chunk gets an extra XOR before decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4c).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 115
          1 -> 37
          2 -> 121
          3 -> 47
          4 -> 58
          5 -> 124
          else -> 76
        }
        // Each character is XORed with the call's key XOR a mask that repeats every seven
        // positions; the two unpack calls use different keys.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
