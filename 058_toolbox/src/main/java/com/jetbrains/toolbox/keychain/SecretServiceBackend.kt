/*
 * Keeps passwords in the desktop Secret Service through a native library loaded with JNA. The load
 * is attempted once per instance; on failure it is logged and library stays null, and that null
 * check is all isAvailable does. Lookup and store pass a schema and a null-terminated attribute
 * list of two name/value pairs: the first carries scope, the second key. Per-call native strings
 * are closed by `use` when the call returns, while the schema and the two name strings are built
 * lazily and kept for the instance's lifetime.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.a.W7

class SecretServiceBackend : KeychainBackend {
  /**
   * A load failure is not rethrown; it only makes the backend report itself unavailable.
   */
  private val library: SecretLibrary? = try {
    Native.load(strings[2], SecretLibrary::class.java)
  } catch (t: Throwable) {
    W7.i.b("${strings[4]}${t.message}")
    null
  }

  /**
   * Built on the first lookup or store rather than at construction.
   */
  private val schema: Pointer by lazy { SchemaFactory().loadSchema() }

  private val attributeName: CloseableMemory by lazy { stringPointer(KeychainStore::class.java.name) }

  private val attributeValue: CloseableMemory by lazy { stringPointer(KeychainStore::class.java.name) }

  override fun isAvailable(): Boolean = library != null

  override fun lookupPassword(scope: String, key: String): String? {
    // An unavailable library returns null, the same result as an entry that is not found.
    if (!isAvailable()) return null
    return stringPointer(scope).use { serviceName ->
      stringPointer(key).use { keyName ->
        val errorRef = GErrorByRef()
        library!!.secret_password_lookup_sync(
          schema, null, errorRef, attributeName, serviceName, attributeValue, keyName, null
        )
      }
    }
  }

  override fun storePassword(scope: String, key: String, secret: String) {
    // Storing without the library is a silent no-op.
    if (!isAvailable()) return
    stringPointer(scope).use { serviceName ->
      stringPointer(key).use { username ->
        stringPointer(secret).use { password ->
          val errorRef = GErrorByRef()
          // In this libsecret call, scope is passed both as the item label and as the first
          // attribute value; the second null is the cancellable argument.
          library?.secret_password_store_sync(
            schema, null, serviceName, password, null, errorRef, attributeName, serviceName, attributeValue, username, null
          )
        }
      }
    }
  }

  companion object {
    // Strings are kept encoded and decoded once when the class is loaded.
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(7)
      val count = decodeBlock("", 7, 71, table, 0)
      decodeBlock("", 7, 48, table, count)
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    // Each entry is preceded by its length, except the first one of a block.
    private fun decodeBlock(block: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var index = 0
      while (true) {
        // Each entry is decoded into the next slot, and the slot after the last one written is
        // returned.
        table[count++] = decode(key, mask(block.substring(index, index + length)))
        index += length
        if (index >= block.length) {
          return count
        }
        length = block[index].toInt()
        index++
      }
    }

    private fun mask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // Only single-character entries get this extra xor.
        chars[0] = (chars[0].toInt() xor 0x67).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 14
          1 -> 60
          2 -> 98
          3 -> 92
          4 -> 60
          5 -> 55
          else -> 103
        }
        // For key 71 at position 0 the salt is 14, so the char is xored with 71 xor 14 = 73.
        chars[i] = (chars[i].toInt() xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
