/*
 * Stores and looks up passwords through libsecret, loaded with JNA. A schema with two string
 * attributes is built lazily on first use. Lookup and store pass the service and the account as
 * the values of those two attributes, with a null ending each varargs list. When the library fails
 * to load, every call is skipped: readPassword returns null and writePassword does nothing. Native
 * strings for the service, account and password are allocated per call and released by the use
 * blocks.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import org.tinylog.a.W9

/**
 * Connects to the secret store and fetches a password for a given service and account name.
 *
 * The secrets are looked up by two attributes: one holding the service, one holding the account name.
 */
class SecretServiceBackend : KeychainBackend {

  /**
   * A load failure is logged with its message and leaves library null, which isAvailable reports.
   */
  private val library: SecretLibrary? = runCatching {
    Native.load(strings[3], SecretLibrary::class.java) as SecretLibrary
  }.getOrElse {
    W9.b(strings[6] + it.message)
    null
  }

  /**
   * This is first read inside a read or write that already passed isAvailable, so library!! does
   * not throw here. The trailing nulls end the attribute name/type list.
   */
  private val schema by lazy {
    stringPointer(SecretServiceBackend::class.java.name).use { namePtr ->
      // flags 0 = none, attribute type 0 = string
      library!!.secret_schema_new(
        namePtr, 0,
        attributeKey, 0,
        attributeValue, 0,
        null, null)
    }
  }

  /**
   * This one native string is kept for the object's lifetime and shared by the schema and every
   * call as the first attribute name.
   */
  private val attributeKey by lazy {
    stringPointer(CREDENTIALS_KEYCHAIN_KEY)
  }

  /**
   * This pointer-sized native block is allocated once and passed as the second attribute name, in
   * the schema and in every lookup and store.
   */
  private val attributeValue by lazy {
    CloseableMemory(Native.POINTER_SIZE.toLong())
  }

  override fun readPassword(service: String, account: String): String? {
    return if (isAvailable()) {
      stringPointer(service).use { application ->
        stringPointer(account).use { accountName ->
          val error = GErrorByRef()
          // The arguments run schema, cancellable (null), error, then name/value pairs: the first
          // attribute gets the service and the second gets the account.
          library!!.secret_password_lookup_sync(
            schema,
            null,
            error,
            attributeKey,
            application,
            attributeValue,
            accountName,
            null
          )
        }
      }
    } else {
      null
    }
  }

  override fun writePassword(
    service: String,
    account: String,
    password: String
  ) {
    if (isAvailable()) {
      stringPointer(service).use { application ->
        stringPointer(account).use { accountName ->
          stringPointer(password).use { passwordPtr ->
            val error = GErrorByRef()
            // For secret_password_store_sync, a null collection means the default collection. The
            // service string also serves as the item label. The attribute pairs match those used
            // in readPassword, so a later lookup finds the stored item.
            library?.secret_password_store_sync(
              schema,
              null,
              application,
              passwordPtr,
              null,
              error,
              attributeKey,
              application,
              attributeValue,
              accountName,
              null
            )
          }
        }
      }
    }
  }

  /**
   * This only reflects whether the library loaded; it does not check that a secret service is
   * running.
   */
  override fun isAvailable() = library != null

  companion object {
    private val strings: Array<String> = ArrayList<String>(7).also {
      // Both calls append to the same list, so the second call's strings follow the first call's
      // in the indices.
      unpackStrings("", 7, 107, it)
      unpackStrings("", 7, 88, it)
    }.toTypedArray()

    /**
     * Splits [packed] into segments, each following one prefixed with its length, and decodes them with [key].
     */
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
      var length = firstLength
      var index = 0
      while (true) {
        out.add(decode(key, mask(packed.substring(index, index + length))))
        index += length
        if (index >= packed.length) {
          return
        }
        length = packed[index].toInt()
        index++
      }
    }

    private fun mask(segment: String): CharArray {
      val chars = segment.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x58).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val shift = when (i % 7) {
          0 -> 46
          1 -> 96
          2 -> 23
          3 -> 84
          4 -> 30
          5 -> 10
          else -> 88
        }
        // Each char is XORed with key XOR a positional constant; with key 107, position 0 uses 107
        // xor 46.
        chars[i] = (chars[i].toInt() xor (key xor shift)).toChar()
      }
      return String(chars).intern()
    }
  }

}
