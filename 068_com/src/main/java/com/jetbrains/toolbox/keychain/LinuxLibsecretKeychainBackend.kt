/*
 * Stores and looks up passwords through libsecret, loaded with JNA, with each item keyed by two
 * attributes: the service and the account. The native library is loaded once per instance. If
 * loading fails, the backend reports itself unavailable and its get and set calls return without
 * doing anything. The schema and the attribute-name pointers are built on first use and reused by
 * every call. The companion's string constants are rebuilt at class initialization by XOR-ing
 * character codes with a seed and a seven-entry key array.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.kotlin.Logger

/**
 * On Linux, we fetch passwords using libsecret.
 */
class LinuxLibsecretKeychainBackend : KeychainBackend {

   /**
    * Any Throwable, a linkage error included, is caught and logged, which leaves library null;
    * isAvailable only checks this field.
    */
   private val library = try {
      Native.load(STRINGS[6], SecretLibrary::class.java)
   } catch (e: Throwable) {
      Logger.info(STRINGS[5] + e.message)
      null
   }

   /**
    * Built on the first get or set call, which runs only after isAvailable has passed, so the
    * non-null assertion holds. Both declared attributes have type 0, and the list ends with null.
    */
   private val schema: Pointer by lazy { 
      library!!.secret_schema_new(
         SCHEMA_NAME,
         2,
         serverAttributeNamePointer, 0,
         userAttributeNamePointer, 0,
         null
      )
   }

   private val serverAttributeNamePointer by lazy { stringPointer(SERVER_ATTRIBUTE_NAME) }
   private val userAttributeNamePointer by lazy { stringPointer(USER_ATTRIBUTE_NAME) }

   override fun isAvailable(): Boolean {
      return library != null
   }

   override fun getPassword(service: String, account: String): String? {
      if (!isAvailable()) return null
      // use closes each string pointer when its block exits, including when the native call
      // throws. The name and value pairs follow the schema's attribute order and end with null.
      stringPointer(service).use { servicePointer ->
         stringPointer(account).use { accountPointer ->
            val error = GErrorByRef()
            // The native call fills the GErrorByRef, but this method never reads it, and the
            // native result is returned as is.
            return library!!.secret_password_lookup_sync(
               schema,
               null,
               error,
               serverAttributeNamePointer, servicePointer,
               userAttributeNamePointer, accountPointer,
               null
            )
         }
      }
   }

   override fun setPassword(service: String, account: String, password: String) {
      if (!isAvailable()) return
      stringPointer(service).use { servicePointer ->
         stringPointer(account).use { accountPointer ->
            stringPointer(password).use { passwordPointer ->
               val error = GErrorByRef()
               // servicePointer is passed twice: once before the password and once as the server
               // attribute value. Errors are not read here either.
               library?.secret_password_store_sync(
                  schema,
                  null,
                  servicePointer,
                  passwordPointer,
                  null,
                  error,
                  serverAttributeNamePointer,
                  servicePointer,
                  userAttributeNamePointer,
                  accountPointer,
                  null
               )
            }
         }
      }
   }

   companion object {
      /**
       * The companion init sets this to true. In this class it is only read and written by the
       * accessors below.
       */
      private var enabledFlag = false

      private val TABLE_KEYS = intArrayOf(70, 85, 23, 22, 110, 43, 124)
      private val SCHEMA_KEYS = intArrayOf(70, 112, 22, 19, 82, 84, 58)
      private val SERVER_KEYS = intArrayOf(107, 77, 16, 51, 52, 5, 121)
      private val USER_KEYS = intArrayOf(21, 35, 73, 57, 53, 71, 102)

      private val STRINGS: Array<String>

      /**
       * Companion initializers run in textual order, so the key arrays above are set before unpack
       * uses them.
       */
      init {
         setEnabled(true)
         val strings = ArrayList<String>(7)
         unpack("", 7, 95, strings)
         unpack("", 26, 122, strings)
         STRINGS = strings.toTypedArray()
      }

      private val SCHEMA_NAME = decode("", 0x3a, 45, SCHEMA_KEYS)
      private val SERVER_ATTRIBUTE_NAME = decode("", 0x79, 29, SERVER_KEYS)
      private val USER_ATTRIBUTE_NAME = decode("", 0x66, 102, USER_KEYS)

      @JvmStatic
      fun setEnabled(value: Boolean) {
         enabledFlag = value
      }

      @JvmStatic
      fun isEnabled(): Boolean {
         return enabledFlag
      }

      @JvmStatic
      fun isDisabled(): Boolean {
         return !isEnabled()
      }

      /**
       * Splits a packed literal into length-prefixed parts and decodes each of them.
       */
      private fun unpack(packed: String, firstLength: Int, seed: Int, into: MutableList<String>) {
         // index starts at -1 so that the first increment lands on 0. Example: with firstLength 7,
         // characters 0 to 6 are decoded; the code of character 7 gives the next length, and that
         // part starts at 8.
         var index = -1
         var length = firstLength
         while (true) {
            index++
            into.add(decode(packed.substring(index, index + length), 0x7c, seed, TABLE_KEYS))
            index += length
            if (index >= packed.length) return
            length = packed[index].code
         }
      }

      /**
       * Decodes an encoded string literal with the given keys.
       */
      private fun decode(encoded: String, shortKey: Int, seed: Int, keys: IntArray): String {
         val chars = encoded.toCharArray()
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor shortKey).toChar()
         }
         // The mask is seed XOR keys[index % 7], so the keys repeat every seven characters. With
         // seed 95 and key 70, the mask is 25.
         for (index in chars.indices) {
            chars[index] = (chars[index].code xor (seed xor keys[index % 7])).toChar()
         }
         return String(chars).intern()
      }
   }
}
