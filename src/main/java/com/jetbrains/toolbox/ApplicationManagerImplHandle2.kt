/*
 * Fills a feature-usage Extension record as a failed result, taking its host from the first entry
 * of a string table that is unpacked once when the object loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

private object ApplicationManagerImplHandle2 : (FusFieldDescriptions.Extension) -> Unit {
  // Length-prefixed table of XOR-encoded strings
  private val strings: Array<String> = unpackStrings("");

  override fun invoke(extension: FusFieldDescriptions.Extension) {
    extension.host = strings[0];
    extension.successful = false;
  }

  @Suppress("UNCHECKED_CAST")
  private fun unpackStrings(packed: String): Array<String> {
    val result = arrayOfNulls<String>(2);
    var count = 0;
    val length = packed.length;
    var chunkLength = '\u0007'.code;
    var index = -1;
    while (true) {
      index++;
      result[count++] = decode(96, prepare(packed.substring(index, index + chunkLength)));
      index += chunkLength;
      if (index >= length) {
        break;
      }
      chunkLength = packed[index].code;
    }
    return result as Array<String>;
  }

  /**
   * Chunks of one character get an extra XOR with 0x6e before decode applies the shared mask
   * cycle.
   */
  private fun prepare(s: String): CharArray {
    val chars = s.toCharArray();
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x6e).toChar();
    }
    return chars;
  }

  /**
   * Each character is XORed with key xor a mask that repeats every 7 positions; for example, i = 8
   * gives 8 % 7 = 1, mask 64, and 96 xor 64 = 32.
   */
  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 11
        1 -> 64
        2 -> 119
        3 -> 39
        4 -> 84
        5 -> 38
        else -> 110
      };
      chars[i] = (chars[i].code xor (key xor mask)).toChar();
    }
    return String(chars).intern();
  }
}
