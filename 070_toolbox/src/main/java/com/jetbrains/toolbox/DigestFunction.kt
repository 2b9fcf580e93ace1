/*
 * Produces a digest string for the salt given at construction. apply hashes the salt's bytes with
 * the MessageDigest algorithm named in strings[4], passes the digest to bytesToString and prefixes
 * strings[2]. The argument to apply is not read, so every call on one instance returns the same
 * value; DataUrlCache gets one key per input by passing that same string as the salt. The
 * companion builds the string table once, when the class is first initialised.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import java.util.function.Function

internal class DigestFunction(internal val salt: String) : Function<String, String> {
  companion object {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    private fun initStrings(): Array<String> {
      val result = arrayOfNulls<String>(5)
      var count = 0
      var source = ""
      var length = source.length
      var chunkLength = 2
      var index = -1
      var key = 106
      var secondPart = false
      while (true) {
        index++
        result[count++] = decode(key, toKeyChars(source.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < length) {
          chunkLength = source[index].code
          continue
        }
        if (secondPart) break
        // the table continues with a second encoded block and another key
        source = ""
        length = source.length
        chunkLength = 44
        index = -1
        key = 98
        secondPart = true
      }
      return result as Array<String>
    }

    @JvmStatic
    private fun toKeyChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3a).toChar()
      }
      return chars
    }

    // Decodes one entry of the obfuscated string table.
    @JvmStatic
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // Key 106 at position 0 uses mask 9, so the first char is XORed with 106 xor 9 = 99.
        val mask = when (index % 7) {
          0 -> 9
          1 -> 112
          2 -> 50
          3 -> 96
          4 -> 32
          5 -> 91
          else -> 58
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

    private val strings = initStrings()
  }

  override fun apply(key: String): String {
    // getInstance returns a fresh digest on each call, so concurrent apply calls share no digest
    // state; an unsupported algorithm name throws NoSuchAlgorithmException.
    val md = MessageDigest.getInstance(strings[4])
    md.update(salt.toByteArray())
    return strings[2] + bytesToString(md.digest())
  }
}
