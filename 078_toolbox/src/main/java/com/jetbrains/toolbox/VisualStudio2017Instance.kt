/*
 * A data class holding four strings for one Visual Studio instance, with toString and hashCode
 * written by hand. toString interleaves the fields with labels taken from an array that
 * concatenates two unpack results with different seeds. hashCode folds the four field hashes with
 * multiplier 31 in declaration order. This is consistent with the generated equals, which compares
 * the same four properties.
 */
package com.jetbrains.toolbox

data class VisualStudio2017Instance(val instanceId: String,
                                    val displayName: String,
                                    val version: String,
                                    val installPath: String) {
  private companion object {
    @JvmStatic
    val labels = (unpack("", 36, 11) + unpack("", 10, 76)).toTypedArray()
  }

  override fun toString(): String {
    // Labels are used in the order 0, 7, 6, 1. The indices span both unpacked lists, with the
    // first list's entries placed first.
    return labels[0] + instanceId + labels[7] + displayName +
           labels[6] + version + labels[1] + installPath + ""
  }

  override fun hashCode(): Int {
    // If the field hashes are 1, 2, 3 and 4, the result is ((1*31+2)*31+3)*31+4 = 31810. Large
    // hashes wrap around on Int overflow.
    return ((instanceId.hashCode() * 31 +
           displayName.hashCode()) * 31 +
           version.hashCode()) * 31 +
           installPath.hashCode()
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
    // Only single-character chunks get this xor with 0x56.
    chars[0] = (chars[0].code xor 0x56).toChar()
  }
  return chars
}

private fun unmask(seed: Int, chars: CharArray): String {
  for (index in chars.indices) {
    val mask = when (index % 7) {
      0 -> 4
      1 -> 52
      2 -> 103
      3 -> 60
      4 -> 110
      5 -> 115
      else -> 86
    }
    // Index 0 uses seed 11 xor 4 = 15, and the mask repeats every 7 characters.
    chars[index] = (chars[index].code xor (seed xor mask)).toChar()
  }
  return String(chars).intern()
}
