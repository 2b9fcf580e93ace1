/*
 * Stores and looks up passwords in the desktop secret service through a native library loaded with
 * JNA, keyed by a schema with service and account attributes. The library is loaded once per
 * instance during construction. If loading fails, the field stays null, isAvailable reports false,
 * reads return null and writes do nothing. The schema and its two attribute-name strings are
 * created lazily on first use and kept for the life of the instance. Each call wraps its Java
 * strings in native memory that use blocks close when the call returns.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.kotlin.Logger

/**
 * Freedesktop Secret Service credential store implementation via libsecret (native).
 */
class SecretServiceBackend : CredentialStore {

  companion object {
    private val strings: Array<String> = decodeStrings()

    /** Decodes the class's encrypted string table. */
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val local = arrayOfNulls<String>(7)
      var idx = 0
      var enc = ""
      var len = enc.length
      var chunkLength = 8
      var pos = -1
      var key = 54
      var lastBlock = false
      while (true) {
        pos++
        local[idx++] = decode(key, unmask(enc.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < len) {
          // Each following chunk is prefixed by its length
          chunkLength = enc[pos].code
          continue
        }
        if (lastBlock) break
        // The second block has its own key and first chunk length
        enc = ""
        len = enc.length
        chunkLength = 7
        pos = -1
        key = 111
        lastBlock = true
      }
      return local as Array<String>
    }

    private fun unmask(chunk: String): CharArray {
      val buf = chunk.toCharArray()
      if (buf.size < 2) {
        buf[0] = (buf[0].code xor 0x23).toChar()
      }
      return buf
    }

    private fun decode(key: Int, buf: CharArray): String {
      for (i in buf.indices) {
        val mask = when (i % 7) {
          0 -> 4
          1 -> 34
          2 -> 3
          3 -> 10
          4 -> 103
          5 -> 70
          else -> 35
        }
        // With the first block's key 54 and index 0, the value xored in is 54 xor 4 = 50.
        buf[i] = (buf[i].code xor (key xor mask)).toChar()
      }
      return String(buf).intern()
    }
  }

  /** Null when the native library could not be loaded. */
  private val library: SecretLibrary? = try {
    // Any Throwable from loading is caught, so a missing library cannot make construction fail.
    Native.load(strings[0], SecretLibrary::class.java)
  } catch (e: Throwable) {
    Logger.info(strings[3] + e.message)
    null
  }

  private val schema: Pointer by lazy {
    // The trailing null ends the attribute list. The library must be present when this runs, which
    // is why both callers check isAvailable first.
    library!!.secret_schema_new("credential-store", 0, serviceKey, 0, accountKey, 0, null)
  }
  private val serviceKey: CloseableMemory by lazy { stringPointer("service") }
  private val accountKey: CloseableMemory by lazy { stringPointer("account") }

  override fun isAvailable(): Boolean {
    return library != null
  }

  override fun readPassword(service: String, account: String): String? {
    // This guard keeps the lazy schema from being built against a null library.
    if (!isAvailable()) return null
    return stringPointer(service).use { svcPtr ->
      stringPointer(account).use { acctPtr ->
        val error = GErrorByRef()
        // Attributes go in as name/value pairs that match the schema, with null ending the list.
        library!!.secret_password_lookup_sync(
          schema,
          null,
          error,
          serviceKey, svcPtr,
          accountKey,  acctPtr,
          null,
        )
      }
    }
  }

  override fun writePassword(service: String, account: String, password: String) {
    if (!isAvailable()) return
    // The three native buffers are nested so that all of them stay valid through the store call,
    // and they are closed in reverse order.
    stringPointer(service).use { svcPtr ->
      stringPointer(account).use { acctPtr ->
        stringPointer(password).use { pwPtr ->
          val error = GErrorByRef()
          // The service string is also the item label, and the attribute pairs match the ones in
          // readPassword, so a lookup finds what this call writes.
          library?.secret_password_store_sync(
            schema, null,
            svcPtr, // label
            pwPtr,
            null,
            error,
            serviceKey, svcPtr,
            accountKey,  acctPtr,
            null,
          )
        }
      }
    }
  }
}
