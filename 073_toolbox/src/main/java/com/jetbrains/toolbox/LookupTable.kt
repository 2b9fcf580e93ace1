/*
 * Builds a read-only string-to-string map once at initialisation from fourteen decoded strings.
 * They are paired by index, so each of the fourteen slots is used exactly once.
 */
package com.jetbrains.toolbox

val lookup: Map<String, String> = run {
  // Strings are stored encrypted in two segments, each with its own seed.
  val strings = Array(14) { "" }
  var count = 0
  for ((data, firstLength, seed) in arrayOf(Triple("", 4, 94), Triple("", 4, 43))) {
    // Chunks are walked as a given first length, then a length character before each later chunk.
    var chunkLength = firstLength
    var pos = -1
    while (true) {
      pos++
      strings[count++] = decrypt(seed, unmask(data.substring(pos, pos + chunkLength)))
      pos += chunkLength
      if (pos >= data.length) break
      chunkLength = data[pos].code
    }
  }
  mapOf(
    strings[8] to strings[11],
    strings[1] to strings[13],
    strings[3] to strings[0],
    strings[5] to strings[9],
    strings[4] to strings[10],
    strings[6] to strings[7],
    strings[2] to strings[12]
  )
}

private fun unmask(s: String): CharArray {
  val chars = s.toCharArray()
  // Single-character chunks get an extra XOR with 0x62.
  if (chars.size < 2) chars[0] = (chars[0].code xor 0x62).toChar()
  return chars
}

private fun decrypt(seed: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 27
      1 -> 42
      2 -> 127
      3 -> 108
      4 -> 89
      5 -> 57
      else -> 98
    }
    // The key is the seed xor a mask cycling every 7 positions. For example, seed 43 at i = 0
    // gives 43 xor 27 = 48.
    chars[i] = (chars[i].code xor (seed xor mask)).toChar()
  }
  return String(chars).intern()
}
