/*
 * Models an IDE directory left on disk, with optional directory details and the application it
 * belongs to; `equals` and `hashCode` use all three fields. `toString` fills in text from a
 * companion table that is built once, on first use. The table is built by splitting each packed
 * string into chunks. Each chunk's chars are XOR-ed with a key and a position mask that repeats
 * every seven chars. The nested `Application` builds its own table the same way and adds a
 * comparator and a mapping from `RemoteFeedItem`.
 */
package com.jetbrains.toolbox.datamodel

import java.io.File
import java.util.Comparator

data class LeftoverIDEDirectoryInfo(
    val directory: File,
    val directoryInfo: DirectoryInfo? = null,
    val application: Companion.Application
) {
  /**
   * Joins table entries 0, 3 and 1 around the fields; a null `directoryInfo` appears as the text
   * "null".
   */
  override fun toString(): String =
      decodedStrings[0] + directory + decodedStrings[3] + directoryInfo + decodedStrings[1] + application + ""

  /**
   * Hashes the fields in declaration order with multiplier 31, using 0 for a null `directoryInfo`,
   * so objects that are equal always get the same hash.
   */
  override fun hashCode(): Int {
    var result = directory.hashCode()
    result = 31 * result + (directoryInfo?.hashCode() ?: 0)
    result = 31 * result + application.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is LeftoverIDEDirectoryInfo) return false

    if (directory != other.directory) return false
    if (directoryInfo != other.directoryInfo) return false
    if (application != other.application) return false

    return true
  }

  companion object {
    /**
     * The counter `i` is not reset between packed strings, so chunks of the second string fill the
     * slots after those of the first; slots never reached stay empty.
     */
    private val decodedStrings : Array<String> = run {
      var i = 0
      val strings = Array(7) { "" }

      // Each packed string starts with a chunk of the given length; every further chunk is preceded by a char holding its length
      for ((packed, firstLength, key) in listOf(Triple("", 35, 87), Triple("", 9, 76))) {
        var start = 0
        var length = firstLength
        while (true) {
          strings[i++] = decodeString(key, toKeyedChars(packed.substring(start, start + length)))
          start += length
          if (start >= packed.length) break
          // The char after a chunk gives the next chunk's length; a char with code 5 makes the
          // following five chars one entry.
          length = packed[start].code
          start++
        }
      }

      strings
    }

    /**
     * Prepares an encoded chunk for decoding.
     *
     * @param s Encoded chunk
     * @return chars of the chunk, a single char already masked
     */
    private fun toKeyedChars(s: String): CharArray {
      var chars : CharArray = s.toCharArray()
      // Only a one-char chunk gets this extra XOR, on top of the mask it receives in
      // `decodeString`.
      if (chars.size < 2) {
        chars[0]= (chars[0].code xor 0x16).toChar()
      }
      return chars
    }

    private fun decodeString(i: Int, keyedChars: CharArray): String {
      var keychars = keyedChars
      var keyInt = i
      var j = 0
      while (j < keychars.size) {
        // Each char is XOR-ed with the key and a mask chosen by `j % 7`; for example, j = 8 gives
        // remainder 1, so the mask is key xor 118. XOR undoes itself, so applying the same mask
        // twice restores the char.
        keychars[j] = (keychars[j].code xor (keyInt xor when (j%7) {
          0 -> 8
          1 -> 118
          2 -> 45
          3 -> 33
          4 -> 15
          5 -> 78
          else -> 22
        })).toChar()
        j++
      }
      // `intern` returns the pooled instance of an equal string.
      return String(keychars).intern()
    }

    data class Application(
        val applicationType: String,
        val version: String,
        val displayName: String
    ) {
      companion object {
        /**
         * Filled in the same way as the outer table, but with ten slots and its own keys and
         * masks.
         */
        private val decodedStrings : Array<String> = run {
          var i = 0
          val strings = Array(10) { "" }

          // Each packed string starts with a chunk of the given length; every further chunk is preceded by a char holding its length
          for ((packed, firstLength, key) in listOf(Triple("", 7, 110), Triple("", 50, 11))) {
            var start = 0
            var length = firstLength
            while (true) {
              strings[i++] = decodeString(key, toKeyedChars(packed.substring(start, start + length)))
              start += length
              if (start >= packed.length) break
              length = packed[start].code
              start++
            }
          }

          strings
        }

        /**
         * Compares `applicationType`, then `version`, both as plain strings, so version "10" sorts
         * before "9". `displayName` is not compared, so two values that differ only there compare
         * as 0 but are not equal.
         */
        val COMPARATOR: Comparator<Application> = Comparator.comparing<Application, String> {
          it.applicationType
        }.thenComparing<String> { it.version }

        /**
         * Uses `majorVersion.name` as the version and `presentableFullName` as the display name.
         */
        fun RemoteFeedItem.toApplication(): Application =
            Application(applicationType, majorVersion.name, presentableFullName)

        /**
         * Prepares an encoded chunk for decoding.
         *
         * @param s Encoded chunk
         * @return chars of the chunk, a single char already masked
         */
        private fun toKeyedChars(s: String): CharArray {
          var chars : CharArray = s.toCharArray()
          if (chars.size < 2) {
            // Same masking step as the outer helper, with 0x1f as the extra mask.
            chars[0]= (chars[0].code xor 0x1f).toChar()
          }
          return chars
        }

        private fun decodeString(i: Int, keyedChars: CharArray): String {
          var keychars = keyedChars
          var keyInt = i
          var j = 0
          while (j < keychars.size) {
            keychars[j] = (keychars[j].code xor (keyInt xor when (j%7) {
              0 -> 45
              1 -> 25
              2 -> 15
              3 -> 82
              4 -> 27
              5 -> 9
              else -> 31
            })).toChar()
            j++
          }
          return String(keychars).intern()
        }
      }

      /**
       * Display name, a space, then the version; "X" and "2" give "X 2".
       */
      val fullName: String
        get() = "${displayName} ${version}"

      /**
       * Uses table entries 6, 3 and 4, an order that differs from the outer `toString`.
       */
      override fun toString(): String =
          decodedStrings[6] + applicationType + decodedStrings[3] + version + decodedStrings[4] + displayName + ""

      override fun hashCode(): Int {
        var result = applicationType.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + displayName.hashCode()
        return result
      }

      override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Application) return false

        if (applicationType != other.applicationType) return false
        if (version != other.version) return false
        if (displayName != other.displayName) return false

        return true
      }
    }
  }
}
