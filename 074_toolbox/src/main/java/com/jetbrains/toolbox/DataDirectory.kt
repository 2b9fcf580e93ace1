/*
 * Works out the directory held in file once, when the object is first used. A table of path
 * segments is decoded from two encoded blocks. Then the host platform picks the path: either four
 * nested segments under the primary system root, or one segment under the fallback root.
 */
package com.jetbrains.toolbox

import java.io.File

public object DataDirectory {
  public val file: File

  private fun toXorChars(encoded: String): CharArray {
    val chars: CharArray = encoded.toCharArray()
    if (chars.size < 2) {
      // A segment of a single character gets an extra XOR with 103 before decodeString applies its
      // positional masks.
      chars[0] = (chars[0].code xor 103).toChar()
    }

    return chars
  }

  private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask: Int = when (index % 7) {
        0 -> 106
        1 -> 9
        2 -> 71
        3 -> 60
        4 -> 21
        5 -> 103
        else -> 103
      }
      // Each character is XORed with the block key combined with a mask that repeats every seven
      // positions, so position 8 uses the mask for index 1, which is 9.
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }

    return String(chars).intern()
  }

  init {
    // The path segments are stored as two encoded blocks of length-prefixed segments
    val table = arrayOfNulls<String>(5)
    var count = 0
    var blob = ""
    var length = blob.length
    var segmentLength = 7
    var offset = -1
    var key = 98
    var lastBlob = false
    while (true) {
      offset++
      table[count++] = decodeString(key, toXorChars(blob.substring(offset, offset + segmentLength)))
      offset += segmentLength
      if (offset < length) {
        segmentLength = blob[offset].code
        continue
      }
      if (lastBlob) {
        break
      }
      blob = ""
      length = blob.length
      segmentLength = 9
      offset = -1
      key = 77
      lastBlob = true
    }
    val strings = table as Array<String>
    file = if (HostPlatform.current.usesNestedDataPath()) {
      FileResolver.child(FileResolver.child(FileResolver.child(FileResolver.child(SystemDirectories.current.primaryRoot(), strings[1]), strings[2]), strings[3]), strings[0])
    } else {
      FileResolver.child(SystemDirectories.current.fallbackRoot(), strings[4])
    }
  }
}
