/*
 * Builds a three-entry string table and gives ApiHost a suspend sendPayload that sends the third
 * entry with the receiver as a SealedMessage.
 */
package com.jetbrains.toolbox

private const val s = ""

// String table: length-prefixed, XOR-masked entries.
private val strings: Array<String> = run {
  val out = arrayOfNulls<String>(3)
  var n = 0
  val length = s.length
  var size = 47
  var pos = -1
  while (true) {
    // Key 70 is XORed with the mask chosen by position modulo seven, so index 7 uses the same mask
    // as index 0.
    pos++
    out[n++] = decode(70, toXorChars(s.substring(pos, pos + size)))
    pos += size
    if (pos >= length) break
    size = s[pos].code
  }
  @Suppress("UNCHECKED_CAST")
  out as Array<String>
}

private fun toXorChars(s: String): CharArray {
  val c = s.toCharArray()
  if (c.size < 2) c[0] = (c[0].code xor 37).toChar()
  return c
}

private fun decode(key: Int, c: CharArray): String {
  val len = c.size
  var j = 0
  while (len > j) {
    val ch = c[j]
    val mask: Int = when (j % 7) {
      0 -> 26
      1 -> 110
      2 -> 3
      3 -> 78
      4 -> 110
      5 -> 4 * 30
      else -> 37
    }
    c[j] = (ch.code xor (key xor mask)).toChar()
    j++
  }
  return String(c).intern()
}

/**
 * The cast throws ClassCastException when the VersionFilterState is not a SealedMessage.
 */
internal suspend fun ApiHost.sendPayload(
    receiver: VersionFilterState
) = send(strings[2], (receiver as SealedMessage))
