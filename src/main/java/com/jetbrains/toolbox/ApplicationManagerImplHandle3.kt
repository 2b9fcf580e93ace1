/*
 * Fills a feature-usage ExtensionProject record as a failed result. The host comes from a string
 * table that is unpacked once in the companion object and shared by all instances, while protocol
 * and action come from each instance.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

private class ApplicationManagerImplHandle3(private val protocol: String, private val action: String) : (FusFieldDescriptions.ExtensionProject) -> Unit {
  companion object {
    // Length-prefixed table of XOR-encoded strings
    private val strings: Array<String> = unpackStrings("");

    @Suppress("UNCHECKED_CAST")
    private fun unpackStrings(packed: String): Array<String> {
      val result = arrayOfNulls<String>(2);
      var count = 0;
      val length = packed.length;
      var chunkLength = '\u0007'.code;
      var index = -1;
      while (true) {
        index++;
        result[count++] = decode(74, prepare(packed.substring(index, index + chunkLength)));
        index += chunkLength;
        if (index >= length) {
          break;
        }
        chunkLength = packed[index].code;
      }
      return result as Array<String>;
    }

    /**
     * A chunk of a single character is first XORed with 0x12, and the mask cycle is then applied
     * in decode.
     */
    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray();
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x12).toChar();
      }
      return chars;
    }

    /**
     * The XOR value for each character is key xor a mask chosen by i % 7; for example, i = 3 gives
     * mask 77, and 74 xor 77 = 7.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 93
          1 -> 27
          2 -> 76
          3 -> 77
          4 -> 45
          5 -> 82
          else -> 18
        };
        chars[i] = (chars[i].code xor (key xor mask)).toChar();
      }
      return String(chars).intern();
    }
  }

  override fun invoke(project: FusFieldDescriptions.ExtensionProject) {
    project.host = strings[0];
    project.protocol = protocol;
    project.action = action;
    project.successful = false;
  }
}
