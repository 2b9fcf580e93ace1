package com.jetbrains.toolbox.entry

private val strings: Array<String> = unpackStrings("", 75)

fun main(args: Array<String>) {
  System.setProperty(strings[2], strings[0])

  ToolboxEntry.startToolbox(args)
}

/**
 * Splits [packed] into masked entries (the first one is 8 chars long, each
 * following one is prefixed by its length char) and returns them unmasked.
 */
private fun unpackStrings(packed: String, key: Int): Array<String> {
  val result = mutableListOf<String>()
  var length = 8
  var start = 0
  while (true) {
    result += unmask(key, packed.substring(start, start + length))
    start += length
    if (start >= packed.length) break
    length = packed[start].code
    start++
  }
  return result.toTypedArray()
}

private fun unmask(key: Int, text: String): String {
  val mask = intArrayOf(105, 57, 59, 45, 11, 48, 60)
  val chars = text.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x3c).toChar()
  }
  for (i in chars.indices) {
    chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
  }
  return String(chars).intern()
}
