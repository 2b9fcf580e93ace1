/*
 * Stores and looks up passwords through the libsecret C API, loaded with JNA. The library is
 * loaded once per instance. If loading fails the library stays null, isAvailable is false, reads
 * return null and writes do nothing. Each entry is identified by two string attributes of one
 * schema, filled with the service name and the key. The schema and both attribute-name pointers
 * are created lazily on first use, while per-call value pointers are freed by use blocks. The
 * companion also holds a mode flag that string-table construction sets and KeychainStore reads.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.a.W7

class SecretServiceBackend : CredentialStore {
  /**
   * A load failure is logged and becomes null, so a missing library shows up as unavailability
   * rather than as an exception from the constructor.
   */
  private val library: SecretLibrary? = runCatching {
    Native.load(strings[2], SecretLibrary::class.java)
  }.onFailure {
    W7.i.b(strings[1] + it.message)
  }.getOrNull()

  private val schemaProvider = lazy {
    // secret_schema_new takes name/type pairs ended by null. Both attributes are declared as
    // strings, so lookups and stores pass string values for the same two names.
    library?.secret_schema_new(
      "org.jetbrains.toolbox.Credentials",
      SecretSchemaFlags.SECRET_SCHEMA_NONE,
      keyAttributePointer(),
      SecretSchemaAttributeType.SECRET_SCHEMA_ATTRIBUTE_STRING.value,
      valueAttributePointer(),
      SecretSchemaAttributeType.SECRET_SCHEMA_ATTRIBUTE_STRING.value,
      null,
    )
  }

  private val keyAttributeProvider = lazy {
    stringPointer(Keyword.SERVICE_ATTRIBUTE.toString())
  }

  private val valueAttributeProvider = lazy {
    stringPointer(Keyword.KEY_ATTRIBUTE.toString())
  }

  override fun isAvailable(): Boolean = library != null

  override fun readPassword(everywhere: String, key: String): String? {
    if (!isAvailable()) {
      return null
    }
    stringPointer(everywhere).use { service ->
      stringPointer(key).use { account ->
        val err = GErrorByRef()
        // The attribute name/value pairs follow err and end with the trailing null. The returned
        // string is handed back as is, and err is not read here.
        return library!!.secret_password_lookup_sync(
          schemaPointer(),
          null,
          err,
          keyAttributePointer(),
          service,
          valueAttributePointer(),
          account,
          null,
        )
      }
    }
  }

  override fun writePassword(everywhere: String, key: String, value: String) {
    if (!isAvailable()) {
      return
    }
    stringPointer(everywhere).use { service ->
      stringPointer(key).use { account ->
        stringPointer(value).use { secret ->
          val err = GErrorByRef()
          // The arguments follow secret_password_store_sync's order: schema, default collection
          // (null), label (the service string), secret, no cancellable, error, then the
          // null-terminated attribute pairs.
          library?.secret_password_store_sync(
            schemaPointer(),
            null,
            service,
            secret,
            null,
            err,
            keyAttributePointer(),
            service,
            valueAttributePointer(),
            account,
            null,
          )
        }
      }
    }
  }

  /**
   * The !! relies on read and write returning early when the library is null, so the lazy schema
   * is only built once the library has loaded.
   */
  private fun schemaPointer(): Pointer = schemaProvider.value!!

  /**
   * The attribute-name pointers are not closed in this class, so the same pointers serve every
   * call on the instance.
   */
  private fun keyAttributePointer(): CloseableMemory = keyAttributeProvider.value

  private fun valueAttributePointer(): CloseableMemory = valueAttributeProvider.value

  companion object {
    /**
     * Starts at 0 and becomes 86 when buildStrings runs during companion initialization; modeCode
     * checks this value.
     */
    private var mode: Int = 0

    private val strings: Array<String> = buildStrings()

    @JvmStatic
    fun storeMode(value: Int) {
      mode = value
    }

    @JvmStatic
    fun currentMode(): Int = mode

    /** Non-zero only while the string table has not been built yet. */
    @JvmStatic
    fun modeCode(): Int {
      // Before the strings are built, mode is 0 and this returns 88. Afterwards mode is 86 and
      // this returns 0.
      if (currentMode() == 0) {
        return 88
      }
      return 0
    }

    /** Decodes the string table from its encoded segments. */
    @JvmStatic
    private fun buildStrings(): Array<String> {
      val result = Array(7) { "" }
      var lastIndex = 0
      var source = ""
      var sourceLength = source.length
      var segmentLength = '\u0007'.code
      // Setting mode here marks the table as built for modeCode before any segment is decoded.
      storeMode(86)
      var segmentIndex = -1
      var xorKey = 52
      var lastPart = false
      while (true) {
        segmentIndex++
        val chunk = source.substring(segmentIndex, segmentIndex + segmentLength)
        result[lastIndex++] = decode(xorKey, toChars(chunk))
        segmentIndex += segmentLength
        if (segmentIndex < sourceLength) {
          segmentLength = source[segmentIndex].code
          continue
        }
        if (lastPart) {
          return result
        }
        source = ""
        sourceLength = source.length
        segmentLength = '\u0007'.code
        segmentIndex = -1
        xorKey = 106
        lastPart = true
      }
    }

    @JvmStatic
    private fun toChars(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // One-char chunks are first XORed with 5.
        chars[0] = chars[0].code.xor(5).toChar()
      }
      return chars
    }

    @JvmStatic
    private fun decode(xorKey: Int, chars: CharArray): String {
      var pos = 0
      while (pos < chars.size) {
        val char = chars[pos]
        val mask = when (pos % 7) {
          0 -> 'v'
          1 -> '\u0016'
          2 -> '\b'
          3 -> 'J'
          4 -> 'I'
          5 -> 'C'
          else -> '\u0005'
        }
        // With key 52 and mask 'v' (118) at position 0, the effective key is 52 xor 118 = 66.
        chars[pos] = char.code.xor(xorKey.xor(mask.code)).toChar()
        pos++
      }
      return String(chars).intern()
    }
  }
}
