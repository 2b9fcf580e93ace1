/*
 * Reads fields out of a wrapped request value by key through request.a, with keys taken from a
 * string table that the companion decodes once. Name and version come back as strings via
 * JsonHelper.getStringOr. files collects the elements of one field that pass child.l() and convert
 * to text, skipping the rest. Nothing is cached: every getter reads request again.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

internal class PatchHeader(private val request: fR) {

  fun hasName(): Boolean {
    // True when getName gives a non-empty string.
    return getName() != ""
  }

  fun getName(): String {
    return JsonHelper.getStringOr(request.a(lookupStrings[4]))
  }

  fun getVersion(): String {
    return JsonHelper.getStringOr(request.a(lookupStrings[1]))
  }

  // Text elements of the array field; other elements are skipped
  val files: List<String>
    get() {
      val ints = ProductDescriptor.cachedInts
      val node: fN? = request.a(lookupStrings[0])
      if (node != null) {
        val result = ArrayList<String>()
        for (child in node) {
          // Elements for which child.l() is false become null and are dropped, as are null results
          // from getStringOr.
          val text = if (child.l()) JsonHelper.getStringOr(child) else null
          if (text != null) {
            result.add(text)
          }
          if (ints == null) {
            break
          }
        }
        return result
      }
      // An absent field gives an empty list rather than null.
      return emptyList()
    }

  val header: fR
    get() = request.C()

  companion object {
    private val lookupStrings: Array<String> = decodeStrings()

    // The string table is stored as two encoded blobs of length-prefixed chunks, each with its own key
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(6)
      // The returned count becomes the start index for the second blob.
      val count = decodeChunks("", '\t', 90, result, 0)
      decodeChunks("", '\u0004', 3, result, count)
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun decodeChunks(data: String, firstLength: Char, key: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength.code
      var index = -1
      while (true) {
        index++
        out[count++] = decode(key, prepare(data.substring(index, index + length)))
        index += length
        if (index >= data.length) {
          return count
        }
        length = data[index].code
      }
    }

    private fun prepare(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // Only single-char chunks are xored an extra time before decoding.
        chars[0] = (chars[0].code xor 0x7b).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask cycles with period 7 and is combined with the blob's key.
        val mask = when (i % 7) {
          0 -> 73
          1 -> 93
          2 -> 101
          3 -> 75
          4 -> 66
          5 -> 95
          else -> 123
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
