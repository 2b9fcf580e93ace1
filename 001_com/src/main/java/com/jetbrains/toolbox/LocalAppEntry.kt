/*
 * Wraps an Installer and a file as a PatchContext whose settings come from the installer's
 * product. Its text form joins the product, target directory and patches with separators from a
 * three-entry string table decoded at class load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import java.io.File

/**
 *  Local application entry.
 */
class LocalAppEntry(
  private val installer : Installer,
  override val file     : File
) : PatchContext {

  /**
   * Read once at construction, so later changes to the installer's product settings are not seen
   * here.
   */
  override val settings : AppDescriptor = installer.product.settings

  override fun toString() : String {
      // The order is entry 2, product, entry 1, target directory, entry 0, patches, then a closing
      // parenthesis.
      return  "${strings[2]}${installer.product}${strings[1]}${installer.targetDir}${strings[0]}${installer.patches})"
  }

  /**
   * A single pass with seed 110 and a first chunk of six characters fills the table from slot 0.
   */
  companion object {
    // Strings are kept encoded and decoded once when the class is loaded.
    private val strings = arrayOfNulls<String>(3).also { fillTable(it, 0, 110, "", 6) }

    private fun fillTable(table: Array<String?>, start: Int, seed: Int, encoded: String, firstChunk: Int): Int {
      var count = start
      var chunk = firstChunk
      var index = -1
      while (true) {
        index++
        table[count++] = decode(seed, prepare(encoded.substring(index, index + chunk)))
        index += chunk
        if (index >= encoded.length) return count
        chunk = encoded[index].code
      }
    }

    private fun prepare(value: String): CharArray {
      val chars = value.toCharArray()
      // Only one-character chunks get this extra xor before the positional key is applied.
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x38).toChar()
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val key = when (index % 7) {
          0 -> 120
          1 -> 48
          2 -> 82
          3 -> 61
          4 -> 73
          5 -> 6
          else -> 56
        }
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }

}
