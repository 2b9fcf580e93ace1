/*
 * Decodes a thirteen-entry string table once when the file loads, then uses it for property names,
 * separators and messages while building per-OS directory paths. decodeTable runs decodeSegments
 * over two blobs, and each piece passes through decodeString. platformPath reads only the finished
 * table.
 */
package com.jetbrains.toolbox

private val strings: Array<String> = decodeTable()

private val FLEET_PAGE: String = strings[0x2]

// Two encoded blobs of length-prefixed segments; the first segment's length is given, later ones are read from the blob
private fun decodeTable(): Array<String> {
  val table = Array(0xD) { "" }
  // The returned count is the next free slot, so the second blob's strings land right after the
  // first blob's strings.
  val count = decodeSegments(table, 0, "", 0x10, 43)
  decodeSegments(table, count, "", 0x5, 17)
  return table
}

/**
 * The first segment's length is passed in. Each later segment's length is the char code just
 * before it: a char with code 5 means the next five chars form one string. Returns the index after
 * the last filled slot.
 */
private fun decodeSegments(table: Array<String>, start: Int, blob: String, firstLength: Int, key: Int): Int {
  var count = start
  var length = firstLength
  var position = 0
  while (true) {
    table[count++] = decodeString(key, convertToDecodedChars(blob.substring(position, position + length)))
    position += length
    if (position >= blob.length) return count
    length = blob[position].code
    position++
  }
}

private fun convertToDecodedChars(s: String): CharArray {
  val chars = s.toCharArray();
  if (chars.size < 0x2) chars[0x0] = (chars[0x0].code xor 0x40).toChar()
  return chars
}
private fun platformPath(
  macDir: String,
  winVar: String,
  winSub: String,
  xdgVar: String,
  xdgDfl: String,
  xdgSub: String
) : String {
  val basePath = System.getProperty(strings[0x8])
  return when {
    OS.isMac() -> {
      // MAC_OS
      basePath + strings[0x4] + macDir + strings[0x7]
    }
    OS.isWindows() -> {
      // WINDOWS
      val envValue = System.getenv(winVar)
      val root = if (!envValue.isNullOrEmpty()) {
        envValue
      } else {
        // The Windows fallback folder is chosen by whether the variable name starts with table
        // entry 10.
        val fallbackDir = if (winVar.startsWith(strings[0xA])) strings[0xB] else strings[0x6]
        basePath + strings[0x1] + fallbackDir
      }
      val path = root + strings[0x0]
      when {
        winSub.isEmpty() -> path
        else -> path + "" + winSub
      }
    }
    OS.isLinux() -> {
      // LINUX
      val envValue = System.getenv(xdgVar)
      val root = if (!envValue.isNullOrEmpty()) {
        envValue
      } else {
        basePath + "" + xdgDfl
      }
      val path = root + strings[0x9]
      when {
        xdgSub.isEmpty() -> path
        else -> path + "" + xdgSub
      }
    }
    else -> {
      error(strings[0x3])
    }
  }
}
private fun decodeString(key: Int, chars: CharArray): String {
  run {
    val size = chars.size
    var index = 0
    while (index < size) {
      // Each char is XORed with key xor a pattern that repeats every seven positions, so index 8
      // uses 28, just like index 1.
      chars[index] = (chars[index].code xor (key xor when {
        index % 7 == 0 -> 87
        index % 7 == 1 -> 28
        index % 7 == 2 -> 61
        index % 7 == 3 -> 6
        index % 7 == 4 -> 24
        index % 7 == 5 -> 87
        else -> 64
      })).toChar()
      ++index
    }
  }
  return (String(chars) as java.lang.String).intern()
}
