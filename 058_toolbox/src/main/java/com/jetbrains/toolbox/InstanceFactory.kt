/*
 * Builds ProductDescriptors either from existing ProductEntry values or from a JSON node filled
 * with paths and flags. It also resolves fixed child files beneath a directory. Both public
 * builders go through buildInstance and differ only in how they pass the two paths, the optional
 * value and the flag. All key and file names come from a string table decoded when the object is
 * initialised.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.util.Comparator

object InstanceFactory {

  val comparator: Comparator<ProductDescriptor>
    get() = ProductDescriptor.ordering

  /**
   * Returns null rather than an incomplete descriptor, so callers get only descriptors whose
   * isComplete is true.
   */
  fun createIfValid(product: ProductEntry): ProductDescriptor? {
    val instance = ProductDescriptor(product)
    return if (instance.isComplete) instance else null
  }

  fun createInstance(base: fR, path: String, value: String, optionalValue: String?): ProductDescriptor {
    // The same path is passed as both primary and secondary, and the flag is true.
    return buildInstance(base, path, path, value, optionalValue, true)
  }

  fun createLocalInstance(base: fR, primaryPath: String, secondaryPath: String, value: String): ProductDescriptor {
    // The two paths may differ here, no optional value is given, and the flag is false.
    return buildInstance(base, primaryPath, secondaryPath, value, null, false)
  }

  fun resolveFile(dir: String): File {
    return File(dir, strings[12])
  }

  fun resolveChildFile(file: File): File {
    return File(file, strings[11])
  }

  private fun buildInstance(base: fR, primaryPath: String, secondaryPath: String, value: String, optionalValue: String?, flag: Boolean): ProductDescriptor {
    val node = JsonHelper.getObject(base)
    val primaryFile = File(primaryPath)
    // If the path exists on disk, File.path is stored, which normalises separators. Otherwise the
    // caller's string is stored unchanged.
    node.a(strings[2], if (primaryFile.exists()) primaryFile.path else primaryPath)
    val secondaryFile = File(secondaryPath)
    node.a(strings[13], if (secondaryFile.exists()) secondaryFile.path else secondaryPath)
    node.a(strings[5], value)
    node.a(strings[6], flag)
    // The strings[3] key is added only when a value is supplied, so it is absent from the node
    // rather than set to null.
    if (optionalValue != null)
      node.a(strings[3], optionalValue)
    return ProductDescriptor(ProductEntry(node))
  }

  private val strings: Array<String> = initStrings()

  // Decodes the string table: two encoded blocks of length-prefixed chunks, each with its own key.
  private fun initStrings(): Array<String> {
    val table = Array(17) { "" }
    var count = 0
    var encoded = ""
    var length = "".length
    var chunkLength = 7
    var key = 79
    var pos = -1
    var secondBlock = false
    while (true) {
      // pos starts at -1, so the first increment reads from index 0. After each chunk, the
      // increment steps past the length character.
      pos++
      val chunk = encoded.substring(pos, pos + chunkLength)
      // The key is XORed with a position mask. For example, with key 79, position 3 uses 79 xor 33
      // = 110.
      table[count++] = decodeString(key, toCharArray(chunk))

      pos += chunkLength

      if (pos < length) {
        chunkLength = encoded[pos].code
      } else if (!secondBlock) {
        secondBlock = true
        encoded = ""
        length = "".length
        // The second block starts with its own first chunk length of 8 and key 72.
        chunkLength = 8
        key = 72
        pos = -1
      } else {
        return table
      }
    }
  }

  private fun toCharArray(text: String): CharArray {
    val charArray = text.toCharArray()
    // A one-character chunk gets an extra XOR with 0x21 before the cycled mask is applied.
    if (charArray.size < 2) {
      charArray[0] = (charArray[0].code xor 0x21).toChar()
    }
    return charArray
  }

  private fun decodeString(key: Int, chars: CharArray): String {
    val size = chars.size
    var index = 0
    while (index < size) {
      val mask = when (index % 7) {
        0 -> 111
        1 -> 112
        2 -> 83
        3 -> 33
        4 -> 54
        5 -> 43
        else -> 33
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
      index++
    }
    return String(chars).intern()
  }
}
