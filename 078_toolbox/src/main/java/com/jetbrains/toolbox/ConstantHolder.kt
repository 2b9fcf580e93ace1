package com.jetbrains.toolbox

object ConstantHolder {
  @JvmStatic
  var label: String
    private set

  init {
    val str = unpack("", 63, 10)

    // Only the second entry is kept.
    label = str[0]
    label = str[1]
  }
}

// The first chunk has the given length; every later chunk is preceded by a char holding its length.
private fun unpack(packed: String, firstLength: Int, seed: Int): List<String> {
  val result = mutableListOf<String>()
  var length = firstLength
  var start = 0
  while (true) {
    result.add(unmask(seed, toMaskedChars(packed.substring(start, start + length))))
    start += length
    if (start >= packed.length) {
      return result
    }
    length = packed[start].code
    start++
  }
}

private fun toMaskedChars(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 5).toChar()
  }
  return chars
}

private fun unmask(seed: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 105
      1 -> 98
      2 -> 31
      3 -> 43
      4 -> 8
      5 -> 75
      else -> 5
    }
    chars[index] = (chars[index].code xor (seed xor mask)).toChar()
  }
  return String(chars).intern()
}
