/*
 * Adapts the Jl callback interface to the continuation it wraps. A successful call passes the
 * response through r2.d into continuation.a. An IOException is wrapped by r5.a and then r2.d
 * before being passed the same way.
 */
package com.jetbrains.toolbox

import b.a.CD

import c.Jj
import c.Jl
import c.Kf

import java.io.IOException

import kotlin.r2
import kotlin.r5

class ContinuationCallback internal constructor(private val continuation: CD) : Jl {
  override fun a(call: Jj, response: Kf) {
    this.continuation.a(r2.d(response));
  }

  override fun a(call: Jj, e: IOException) {
    // The failure is delivered only when continuation.g() returns false; otherwise the
    // continuation is left untouched.
    if (!this.continuation.g()) {
      this.continuation.a(r2.d(r5.a(e)));
    }
  }

  companion object {
    @Suppress("unused")
    private val strings: Array<String>

    init {
      // The string table is stored as one xor-encoded chunked section.
      val decoded = arrayOfNulls<String>(3);
      var count = 0;
      val data = "";
      val dataLength = data.length;
      var chunkLength = 4;
      var position = -1;
      while (true) {
        // Each chunk starts one past the previous length character. The loop ends once position
        // reaches the end of data; otherwise the character at position gives the next chunk's
        // length.
        position++;
        decoded[count++] = decryptString(13, toXorChars(data.substring(position, position + chunkLength)));
        position += chunkLength;
        if (position >= dataLength) {
          break;
        }
        chunkLength = data[position].code;
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>;
    }

    private fun toXorChars(value: String): CharArray {
      val chars = value.toCharArray();
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 54).toChar();
      }

      return chars;
    }

    private fun decryptString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // Key 13 is combined with a seven-step mask chosen by index % 7, so the pattern repeats
        // every seven characters.
        chars[index] = (chars[index].code xor (key xor when (index % 7) {
          0 -> 106
          1 -> 42
          2 -> 46
          3 -> 45
          4 -> 100
          5 -> 70
          else -> 54
        })).toChar();
      }

      return String(chars).intern();
    }
  }
}
