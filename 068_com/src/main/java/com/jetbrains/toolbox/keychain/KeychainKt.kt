/*
 * Adds resetInKeychain, which clears a secret by writing an empty string for the key through any
 * Keychain. Its default service is an entry of a string table built when the file's top-level
 * properties initialize, using the same two-pass XOR scheme as the class tables.
 */
@file:JvmName("KeychainKt")

package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.Keychain

// Decodes the file's obfuscated string table.
private val strings: Array<String> = run {
  // Four slots, filled by a pass keyed 72 and then one keyed 123; requireNoNulls throws if any
  // slot stays unset.
  val decoded = arrayOfNulls<String>(4)
  var i = 0
  var s = ""
  var length = "".length
  var c = '\u0006'
  var offset = -1
  outer@ while (true) {
    var key = 72
    offset++
    var chunk = s.substring(offset, offset + c.code)
    var state = -1
    while (true) {
      val previousState = state
      val value = decodeString(key, toXorChars(chunk))
      when (state) {
        0 -> {
          decoded[i++] = value
          offset += c.code
          if (offset < length) {
            c = s[offset]
          } else {
            break@outer
          }
        }

        else -> {
          decoded[i++] = value
          offset += c.code
          if (offset < length) {
            c = s[offset]
            continue@outer
          }

          s = ""
          length = "".length
          c = '\u0003'
          offset = -1
        }
      }

      key = 123
      offset++
      chunk = s.substring(offset, offset + c.code)
      state = 0
    }
  }

  decoded.requireNoNulls()
}

/**
 * What an empty secret does depends on the implementation; KeychainImpl passes it unchanged to its
 * backend's setPassword and swallows any error.
 */
fun Keychain.resetInKeychain(key: String, service: String = strings[1]) {
  this.writeToKeychain(key, "", service)
}

private fun toXorChars(s: String): CharArray {
  val cs = s.toCharArray()
  if (cs.size < 2) {
    // Single-char chunks get an extra XOR with 125.
    cs[0] = (cs[0].code xor 125).toChar()
  }

  return cs
}

private fun decodeString(key: Int, chars: CharArray): String {
  var length = chars.size
  var buffer = chars
  var currentKey = key
  var position = 0

  while (true) {
    val remaining = length
    val bufferCopy = buffer
    val keyCopy = currentKey
    length = remaining
    if (remaining <= position) {
      return (String(buffer) as java.lang.String).intern()
    }

    val target = buffer
    val mask = currentKey
    val slot = position
    val ch = target[slot]
    // For example, at position 5 the salt is 100, so with key 72 the char is XORed with 72 xor 100
    // = 44.
    val salt: Int = when (position % 7) {
      0 -> 63
      1 -> 46
      2 -> 15
      3 -> 46
      4 -> 44
      5 -> 100
      else -> 125
    }

    target[slot] = (ch.code xor (mask xor salt)).toChar()
    position++
  }
}
