/*
 * Builds a three-entry string table from a packed constant and gives ApiHost a suspend
 * selfApiRefresh that sends the first entry.
 */
package com.jetbrains.toolbox

private const val s = ""

// String table: length-prefixed, XOR-masked entries.
private val strings: Array<String> = run {
  val out = arrayOfNulls<String>(3)
  var n = 0
  val length = s.length
  var size = 19
  var pos = -1
  while (true) {
    // The first entry is 19 chars long, and each later length is the code of the char after the
    // previous entry.
    pos++
    out[n++] = decode(108, toXorChars(s.substring(pos, pos + size)))
    pos += size
    if (pos >= length) break
    size = s[pos].code
  }
  @Suppress("UNCHECKED_CAST")
  out as Array<String>
}

private fun toXorChars(s: String): CharArray {
  val c = s.toCharArray()
  // Only one-char entries get an extra XOR with 48 before decode.
  if (c.size < 2) c[0] = (c[0].code xor 48).toChar()
  return c
}

private fun decode(key: Int, c: CharArray): String {
  val len = c.size
  var j = 0
  while (len > j) {
    val ch = c[j]
    val mask: Int = when (j % 7) {
      0 -> 109
      1 -> 48
      2 -> 29
      3 -> 34
      4 -> 93
      5 -> 72
      else -> 48
    }
    c[j] = (ch.code xor (key xor mask)).toChar()
    j++
  }
  return String(c).intern()
}

internal suspend fun ApiHost.selfApiRefresh(
    receiver: Unit
) = send(strings[0])
