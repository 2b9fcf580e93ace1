/*
 * Acts as a property delegate that hands out MessageDigest objects. One instance is created for
 * the algorithm name at construction, and each read of the delegated property returns a clone of
 * it, so callers never share digest state. If cloning throws, the failure is logged and a fresh
 * instance is created instead. The log message text comes from a table that the companion fills
 * once.
 */
package com.jetbrains.toolbox.util

import java.security.MessageDigest
import kotlin.reflect.KProperty
import org.tinylog.kotlin.Logger

class CloningMessageDigest(private val type: String) {
  /**
   * Created eagerly, so an unknown algorithm name fails when the delegate is constructed, not on
   * the first read.
   */
  private val instance: MessageDigest = MessageDigest.getInstance(type)

  /**
   * thisRef is Nothing?, so this delegate works only for top-level or local properties, not class
   * members.
   */
  operator fun getValue(thisRef: Nothing?, property: KProperty<*>): MessageDigest {
    return try {
      instance.clone() as MessageDigest
    } catch (e: Throwable) {
      Logger.info(strings[5] + type + strings[2] + e.message)
      // The fallback still returns an independent digest, at the cost of a new provider lookup.
      MessageDigest.getInstance(type)
    }
  }

  companion object {
    private val strings: Array<String> = decodeStrings()

    // Builds the string table from its encoded form.
    private fun decodeStrings(): Array<String> {
      val table = Array(6) { "" }
      var count = 0
      var source = ""
      var length = source.length
      var chunk = '2'.code
      var pos = -1
      outer@ while (true) {
        // The seed is 123 for the first section and changes to 76 after it.
        var seed = 123
        pos++
        var piece = source.substring(pos, pos + chunk)
        var stage = -1
        while (true) {
          val decoded = decodeString(seed, toChars(piece))
          if (stage == 0) {
            table[count++] = decoded
            pos += chunk
            if (pos < length) {
              chunk = source[pos].code
            } else {
              break@outer
            }
          } else {
            table[count++] = decoded
            pos += chunk
            if (pos < length) {
              chunk = source[pos].code
              continue@outer
            }
            source = ""
            length = source.length
            // The second section's first chunk length is the literal 4, not a character code.
            chunk = 4
            pos = -1
          }
          seed = 76
          pos++
          piece = source.substring(pos, pos + chunk)
          stage = 0
        }
      }
      return table
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Single-character pieces get an extra XOR with 0x58 before the position masks are
        // applied.
        chars[0] = (chars[0].code xor 0x58).toChar()
      }
      return chars
    }

    private fun decodeString(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 72
          1 -> 104
          2 -> 20
          3 -> 47
          4 -> 99
          5 -> 29
          else -> 88
        }
        chars[index] = (chars[index].code xor (seed xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
