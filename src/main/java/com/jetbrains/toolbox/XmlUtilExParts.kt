package com.jetbrains.toolbox

import kotlin.sequences.SequenceScope

object XmlUtilExParts {

  suspend fun SequenceScope<String>.emitParts() {
    yield(strings[1])
    yield(" ")
    yield(strings[3])
    yield(" ")
    yield(strings[0])
    yield(" ")
    yield(strings[2])
  }

  private val strings: Array<String>
  init {
    strings = Array(5) { "" }
    // The table is packed in two blocks of length-prefixed chunks; the first block
    // is decoded with key 68 and starts with a 2-char chunk, the second with key 9 and a 5-char chunk.
    var raw = ""
    var space = raw.length
    var index = 0
    var end = 2
    var key = 68
    var i = -1
    while (true) {
      i++
      val group = raw.substring(i, i + end)
      strings[index] = xorDecode(key, stringToChars(group))
      ++index
      i += end
      if (i < space) {
        end = raw[i].code
      } else if (key == 68) {
        raw = ""
        space = raw.length
        end = 5
        key = 9
        i = -1
      } else break
    }
  }

  private fun stringToChars(s: String): CharArray {
    val chars = s.toCharArray()
    chars.let { val len = it.size; if (len < 2) it[0] = (it[0].code xor 0x21).toChar() }
    return chars
  }

  private fun xorDecode(key: Int, chars: CharArray): String {
    for (i in 0 until chars.size) {
      val offset = i % 7
      val baseKey = if (offset == 0) 36 else
                   if (offset == 1) 107 else
                   if (offset == 2) 4 else
                   if (offset == 3) 2 else
                   if (offset == 4) 34 else
                   if (offset == 5) 90 else 33
      chars[i] = (chars[i].code xor (key xor baseKey)).toChar()
    }
    return String(chars).intern()
  }

}
