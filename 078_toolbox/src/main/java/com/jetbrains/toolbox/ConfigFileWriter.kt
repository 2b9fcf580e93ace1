/*
 * Writes four path-valued properties into a PropertiesFile, each built by appending a stored
 * suffix to the trimmed base path and formatting the resulting File with PathHelper.format. When
 * no base path remains, it removes four keys and writes nothing. The keys and suffixes come from a
 * constant table that is decoded once, when the companion object is first loaded.
 */
package com.jetbrains.toolbox

import java.io.File

internal class ConfigFileWriter(private val basePath: String?) : (PropertiesFile) -> Unit {
  companion object {
    // The constants are stored in two encoded blocks, each decoded with its own key
    private val encodedStrings: Array<String> = run {
      // Fourteen slots are filled in decode order, first block then second, so the indices read in
      // invoke follow that order.
      val constantPool = arrayOfNulls<String>(14)
      var chunkIndex = 0
      var data = ""
      var length = data.length
      var size = 16
      var constantIndex = -1
      var key = 0x63
      var lastBlock = false
      while (true) {
        constantIndex++
        val chunk = data.substring(constantIndex, constantIndex + size)
        val string = chunk.toKeyChars().decodeString(key)
        constantPool[chunkIndex++] = string
        constantIndex += size
        if (constantIndex < length) {
          // The char right after each chunk gives the length of the next chunk, so only the first
          // chunk of a block has a preset size.
          size = data[constantIndex].code
          continue
        }
        if (lastBlock) break
        data = ""
        length = data.length
        size = 7
        constantIndex = -1
        key = 0x61
        lastBlock = true
      }
      @Suppress("UNCHECKED_CAST")
      constantPool as Array<String>
    }

    private fun String.toKeyChars(): CharArray {
      val chars = toCharArray()
      // Only one-char chunks get this extra XOR, and it is applied before the positional mask.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3d).toChar()
      }
      return chars
    }

    private fun CharArray.decodeString(key: Int): String {
      for (i in indices) {
        // The mask cycles every seven positions and is XORed with the block key. For example,
        // position 9 uses the entry for 9 % 7 = 2.
        val mask = when (i % 7) {
          0 -> 108
          1 -> 91
          2 -> 105
          3 -> 60
          4 -> 33
          5 -> 67
          else -> 61
        }
        this[i] = (this[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded constants share one instance.
      return String(this).intern()
    }
  }

  override fun invoke(properties : PropertiesFile) {
    // A null or all-whitespace basePath becomes an empty string before b is applied, and the
    // result picks between removing and writing.
    val basePathPattern = basePath?.trim().orEmpty().b("")
    // Without a base path the entries are removed instead of written
    if (basePathPattern.isEmpty()) {
      properties.removeProperty(encodedStrings[4])
      properties.removeProperty(encodedStrings[5])
      properties.removeProperty(encodedStrings[3])
      properties.removeProperty(encodedStrings[11])
      return
    }

    // No separator is inserted between base path and suffix, so any separator must already be part
    // of one of them.
    properties.setProperty(encodedStrings[0], PathHelper.format(File(basePathPattern + encodedStrings[12])))
    properties.setProperty(encodedStrings[9], PathHelper.format(File(basePathPattern + encodedStrings[7])))
    properties.setProperty(encodedStrings[6], PathHelper.format(File(basePathPattern + encodedStrings[13])))

    properties.setProperty(encodedStrings[2], PathHelper.format(File(basePathPattern + encodedStrings[8])))
  }
}
