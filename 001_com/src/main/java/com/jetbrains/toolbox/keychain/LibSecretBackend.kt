/*
 * Stores and looks up passwords through libsecret, loaded with JNA. The library is loaded once, in
 * init. A load failure is logged and leaves library null, and isAvailable reports exactly that. A
 * schema with two string attributes is created lazily on first use and shared by store and lookup.
 * Each call copies its arguments into native memory, and nested use blocks close that memory after
 * the synchronous call returns.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.kotlin.Logger

class LibSecretBackend : KeychainBackend {
  companion object {
    /**
     * Holds 7 entries; this class reads entries 0 and 1.
     */
    private val strings = decodeStrings()

    // Builds the string table; every entry after the first of a part is prefixed by its length
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(7)
      var count = 0
      var data = ""
      var entryLength = 26
      var key = 55
      // Starts at -1 because each pass steps past a length char first; the first entry has none.
      var position = -1
      var lastPart = false
      while (true) {
        position++
        table[count++] = decode(key, toChars(data.substring(position, position + entryLength)))
        position += entryLength
        if (position < data.length) {
          entryLength = data[position].code
        }
        else if (lastPart) {
          break
        }
        else {
          lastPart = true
          data = ""
          entryLength = 7
          key = 34
          position = -1
        }
      }
      return table as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A one-char entry gets an extra XOR with 0x27 before decode.
        chars[0] = (chars[0].code xor 0x27).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 100
          1 -> 7
          2 -> 92
          3 -> 8
          4 -> 47
          5 -> 91
          else -> 39
        }
        // Each char is XORed with key XOR a mask picked by index modulo 7.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  private val library: SecretLibrary?

  init {
    library = try {
      // Native.load throws when the library can't be found or bound; any Throwable is caught.
      Native.load(strings[1], SecretLibrary::class.java)
    }
    catch (t: Throwable) {
      Logger.info(strings[0] + t.message)
      null
    }
  }

  // Schema built from the service and account attributes
  private val schema: Pointer by lazy {
    // libsecret reads these variadic arguments as name, flags, then attribute name and type pairs,
    // ended by null; a type of 0 marks a string attribute. The !! relies on callers checking
    // isAvailable first.
    library!!.secret_schema_new("keychain.Secret", 0, serviceAttribute, 0, accountAttribute, 0, null)
  }

  /**
   * Kept for the backend's lifetime, because the schema and every query refer to this memory.
   */
  private val serviceAttribute: CloseableMemory by lazy { stringPointer("service") }

  private val accountAttribute: CloseableMemory by lazy { stringPointer("account") }

  override fun isAvailable(): Boolean = (library != null)

  override fun lookupPassword(serviceName: String, accountName: String): String? {
    // Returns null when libsecret did not load; the caller can't tell this from a missing entry.
    if (!isAvailable()) return null
    return stringPointer(serviceName).use { serviceMem ->
      stringPointer(accountName).use { accountMem ->
        library!!.secret_password_lookup_sync(
          schema, null,
          GErrorByRef(),
          serviceAttribute, serviceMem,
          accountAttribute, accountMem,
          null
        )
      }
    }
  }

  override fun storePassword(serviceName: String, accountName: String, password: String) {
    // Returns without storing and without raising an error when the library is unavailable.
    if (!isAvailable()) return
    stringPointer(serviceName).use { serviceMem ->
      stringPointer(accountName).use { accountMem ->
        stringPointer(password).use { passwordMem ->
          library?.secret_password_store_sync(
            schema, null,
            serviceMem, passwordMem, null,
            GErrorByRef(),
            serviceAttribute, serviceMem,
            accountAttribute, accountMem,
            null
          )
        }
      }
    }
  }
}
