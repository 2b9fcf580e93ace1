/*
 * Decodes a four-entry string table from two packed constants and lets ApiHost dispatch a text
 * response built by InteropBootstrap through its handler registry. The response pairs two table
 * entries with the client's name and version.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.InteropBootstrap

private const val s = ""

private const val s2 = ""

// String table: length-prefixed, XOR-masked entries; the second segment uses another key.
private val strings: Array<String> = run {
  val out = arrayOfNulls<String>(4)
  var n = 0
  var data = s
  var length = data.length
  var size = 47
  var pos = -1
  var key = 80
  var secondPart = false
  while (true) {
    pos++
    out[n++] = decode(key, toXorChars(data.substring(pos, pos + size)))
    pos += size
    if (pos < length) {
      size = data[pos].code
      continue
    }
    // When the first constant runs out, reading restarts on s2 with its own first length of 10 and
    // key 60, and running out a second time ends the loop.
    if (secondPart) break
    data = s2
    length = data.length
    size = 10
    pos = -1
    key = 60
    secondPart = true
  }
  @Suppress("UNCHECKED_CAST")
  out as Array<String>
}

private fun toXorChars(s: String): CharArray {
  val c = s.toCharArray()
  if (c.size < 2) c[0] = (c[0].code xor 1).toChar()
  return c
}

private fun decode(key: Int, c: CharArray): String {
  val len = c.size
  var j = 0
  while (len > j) {
    val ch = c[j]
    val mask: Int = when (j % 7) {
      0 -> 10
      1 -> 42
      2 -> 124
      3 -> 48
      4 -> 57
      5 -> 25
      else -> 1
    }
    c[j] = (ch.code xor (key xor mask)).toChar()
    j++
  }
  return String(c).intern()
}

internal suspend fun ApiHost.sendInfo(
    requester: ClientInfo
) {
  // Name and version are joined by one space, as in "app 1.2".
  handlerRegistry().dispatch(InteropBootstrap.createTextResponse(strings[1], strings[3], "${requester.name} ${requester.version}"))
}
