package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

/**
 * Writes the captured node and flag into the object it is invoked with.
 */
internal class ParamWriter(internal val request: fR, internal val enabled: Boolean) :
  Lambda<Unit>(1), Function1<fR, Unit> {
  override fun invoke(p1: fR): Unit {
    execute(p1)
    return Unit
  }

  fun execute(r: fR) {
    val e = texts
    r.a(e[0], request as fN)
    r.a(e[1], enabled)
  }

  companion object {
    // The literal holds the strings back to back; each one after the first is preceded by its length.
    private val texts: Array<String> = run {
      val result = Array<String>(3) { "" }
      var count = 0
      val packed = ""
      val length = "".length
      var chunk = 6
      var pos = -1
      while (true) {
        pos++
        result[count++] = decode(23, toChars(packed.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) {
          break
        }
        chunk = packed[pos].code
      }
      result
    }

    // Strings shorter than two characters get one extra XOR on their first character.
    private fun toChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x36).toChar()
      }
      return cs
    }

    // Removes the XOR mask from a stored string literal.
    private fun decode(key: Int, cs: CharArray): String {
      for (idx in cs.indices) {
        val mask = when (idx % 7) {
          0 -> 76
          1 -> 127
          2 -> 106
          3 -> 125
          4 -> 19
          5 -> 83
          else -> 54
        }
        cs[idx] = (cs[idx].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}
