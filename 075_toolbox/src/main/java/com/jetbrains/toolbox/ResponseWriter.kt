/*
 * Fills a given JSON node with two fields: the stored response node and the enabled flag, each
 * under a key from the string table. As a one-argument function, it can be passed wherever a
 * callback that populates JSON is expected.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

internal class ResponseWriter(
  private val response: fR,
  private val enabled: Boolean
) : (fR) -> Unit {
  fun writeTo(json: fR) {
    // The cast selects the fN overload of a; a response that is not an fN throws here.
    json.a(strings[2], response as fN)
    json.a(strings[1], enabled)
  }

  companion object {
    private val strings: Array<String>

    // Decodes the encrypted string table
    init {
      val result = Array(3) { "" }
      var i = 0
      var string = ""
      val length = string.length
      var j = 3
      var k = -1
      // Unlike the other decoders, this one has a single part and a fixed key. Each next length is
      // the character right after the previous segment.
      while (true) {
        k++
        result[i++] = { s: String ->
          val c = s.toCharArray().let {
            if (it.size < 2) {
              it[0] = (it[0].toInt() xor 'h'.toInt()).toChar()
            }
            it
          }

          for (i2 in c.indices) c[i2] = (c[i2].toInt() xor (90 xor when(i2 % 7) {
            0 -> 88
            1 -> 111
            2 -> 118
            3 -> 87
            4 -> 71
            5 -> 89
            else -> 104
          } )).toChar()

          (String(c) as java.lang.String).intern()
        }(string.substring(k, k + j))

        k += j
        if (k < length) j = string[k].toInt()
        else break
      }

      strings = result
    }
  }

  override fun invoke(json: fR) {
    writeTo(json)
  }
}
