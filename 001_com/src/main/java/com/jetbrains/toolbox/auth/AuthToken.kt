/*
 * Serializable pair of type and token_type names. Its companion decodes a private string table
 * when the class initializes and builds defaultInstance from two of its entries, using the same
 * segment-and-mask scheme as the auth header code.
 */
package com.jetbrains.toolbox.auth

import c.b.Gp as SerialName
import c.b.Gq as Serializable

@Serializable
data class AuthToken(@SerialName("type") val type: String, @SerialName("token_type") val tokenType: String) {

  companion object {
    private val strings: Array<String> = ArrayList<String>(11).also {
      decodePool(it, "", '\u0015'.code, 7)
      decodePool(it, "", '\u0006'.code, 95)
    }.toTypedArray()

    /**
     * This must stay below strings, because companion properties initialize in declaration order
     * and strings[2] and strings[3] must already exist.
     */
    val defaultInstance = AuthToken(strings[2], strings[3])

    // Segments follow each other in the pool; every segment after the first is preceded by its length as a char.
    private fun decodePool(target: MutableList<String>, pool: String, firstLength: Int, key: Int) {
      var index = 0
      var length = firstLength
      while (true) {
        target.add(pool.substring(index, index + length).toXorChars().decodeString(key))
        index += length
        if (index >= pool.length) return
        length = pool[index].code
        index++
      }
    }

    private fun String.toXorChars(): CharArray {
      val chars = toCharArray()
      if (chars.size < 2) {
        // Only a one-char segment gets this extra XOR with 0x1f, before the masked pass.
        chars[0] = (chars[0].code xor 0x1f).toChar()
      }
      return chars
    }

    private fun CharArray.decodeString(key: Int): String {
      for (index in indices) {
        val mask = when (index % 7) {
          0 -> 34
          1 -> 37
          2 -> 35
          3 -> 54
          4 -> 37
          5 -> 127
          else -> 31
        }
        // Example: with key 7 at index 0, the mask is 34, so the char is XORed with 7 xor 34 = 37.
        this[index] = (this[index].code xor (key xor mask)).toChar()
      }
      return String(this).intern()
    }
  }
}
