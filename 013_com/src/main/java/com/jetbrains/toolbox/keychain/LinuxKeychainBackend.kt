/*
 * Implements SecretBackend on Linux through native libsecret calls loaded with JNA. If loading
 * fails, it uses an in-process fallback that stores nothing and finds nothing. Entries use a
 * schema with two string attributes that is built lazily on first use. A store fills the first
 * attribute with the label and the second with the attribute. A lookup matches its attribute
 * against the first and its value against the second. Strings are unpacked the same way as in
 * KeychainStore, with a different key table.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.Za.ZVk

// The strings are kept scrambled and unpacked when this file is first used.
private val libraryStrings: Array<String> = unpackStrings(7, arrayOf("", ""), intArrayOf(7, 7), intArrayOf(87, 111))

internal class LinuxKeychainBackend : SecretBackend {

  private val library: SecretLibrary
  // Both quarks are read once at construction. With the fallback library, both are 0.
  private val dbusErrorQuark: Int
  private val secretErrorQuark: Int
  // The lazies defer native allocation until the first store or lookup. After that, the same
  // schema and attribute-name memory is reused for every call.
  private val schema: Lazy<Pointer>
  private val attributeKey: Lazy<CloseableMemory>
  private val attributeValue: Lazy<CloseableMemory>

  init {
    library = try {
      Native.load(libraryStrings[3], SecretLibrary::class.java)
    } catch (t: Throwable) {
      ZVk.Zd(libraryStrings[2] + t.message)
      // The fallback reports nothing after logging: store does nothing and lookup returns null,
      // which KeychainStore turns into "".
      object : SecretLibrary {
        override fun secret_schema_new(name: String, flags: Int, vararg attributes: Any?): Pointer = Pointer.NULL

        override fun secret_password_store_sync(
          scheme: Pointer,
          collection: Pointer?,
          label: Pointer,
          password: Pointer,
          cancellable: Pointer?,
          error: GErrorByRef?,
          vararg attributes: Pointer?
        ) = Unit

        override fun secret_password_lookup_sync(
          scheme: Pointer,
          cancellable: Pointer?,
          error: GErrorByRef?,
          vararg attributes: Pointer?
        ): String? = null

        override fun g_dbus_error_quark(): Int = 0
        override fun secret_error_get_quark(): Int = 0
      }
    }
    dbusErrorQuark = library.g_dbus_error_quark()
    secretErrorQuark = library.secret_error_get_quark()
    // The first schema.value also forces attributeKey and attributeValue, because makeSchema reads
    // both.
    schema = lazy { makeSchema() }
    attributeKey = lazy { stringPointer("service") }
    attributeValue = lazy { stringPointer("account") }
  }

  override fun lookupPassword(attribute: String, value: String): String? =
      stringPointer(attribute).use { key -> stringPointer(value).use { value -> library.secret_password_lookup_sync(schema.value, null, GErrorByRef(), attributeKey.value, key, attributeValue.value, value, null) } }

  override fun storePassword(label: String, attribute: String, password: String) {
    // The label pointer is passed twice: as the item's display label and as the value of the first
    // schema attribute.
    stringPointer(label).use { labelPointer -> stringPointer(attribute).use { attributePointer -> stringPointer(password).use { passwordPointer ->
      library.secret_password_store_sync(schema.value, null, labelPointer, passwordPointer, null, GErrorByRef(), attributeKey.value, labelPointer, attributeValue.value, attributePointer, null)
    } }
    }
  }

  // Names the schema after this class and passes 0 as the flags and as each attribute type (string
  // in libsecret). The null ends the attribute list.
  private fun makeSchema(): Pointer = library.secret_schema_new(javaClass.name, 0, attributeKey.value, 0, attributeValue.value, 0, null)
}

/**
 * Same chunk-splitting as KeychainStore's unpackStrings: the first entry uses firstLengths, and
 * each later entry has a one-char length prefix.
 */
private fun unpackStrings(count: Int, packed: Array<String>, firstLengths: IntArray, seeds: IntArray): Array<String> {
  val result = Array(count) { "" }
  var next = 0
  for (part in packed.indices) {
    val source = packed[part]
    var length = firstLengths[part]
    var index = 0
    while (true) {
      result[next++] = unscramble(seeds[part], source.substring(index, index + length))
      index += length
      if (index >= source.length) break
      // Each following entry is prefixed by its length
      length = source[index].code
      index++
    }
  }
  return result
}

/**
 * This copy uses its own key table and XORs one-char strings with 0x10 before the per-index pass.
 */
private fun unscramble(seed: Int, s: String): String {
  val keys = intArrayOf(67, 79, 5, 117, 50, 119, 16)
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x10).toChar()
  }
  for (i in chars.indices) {
    chars[i] = (chars[i].code xor (seed xor keys[i % 7])).toChar()
  }
  return String(chars).intern()
}
