/*
 * A name and version pair whose toString joins the two with strings from its own table. The
 * companion decodes that table once at class load with its own prepare and decode.
 * EmptyItemVersion pairs a third table string with an empty version.
 */
package com.jetbrains.toolbox

/**
 * Версия.
 */
public data class ProductVersion(
  val name: String,
  val version: String,
) {
  /**
   * As this is a data class, equals and hashCode still compare only name and version; this
   * override changes only the text.
   */
  override fun toString(): String = strings[1] + name + strings[2] + version

  companion object {
    /**
     * Строки. Каждый блок состоит из фрагментов: длина первого задана отдельно,
     * перед каждым следующим стоит символ с его длиной.
     */
    private val strings: Array<String> = run {
      val result = arrayOfNulls<String>(5)
      var count = 0
      // Two blocks fill five slots in order, and each block's pieces are decoded with its own key.
      for ((blob, firstLength, key) in listOf(Triple("", 4, 118), Triple("", 7, 24))) {
        var chunkLength = firstLength
        var position = 0
        while (true) {
          result[count++] = decode(key, prepare(blob.substring(position, position + chunkLength)))
          position += chunkLength
          if (position >= blob.length) break
          chunkLength = blob[position].code
          position++
        }
      }
      @Suppress("UNCHECKED_CAST")
      val decoded = result as Array<String>
      decoded
    }

    @JvmStatic
    public val EmptyItemVersion: ProductVersion = ProductVersion(strings[3], "")

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // Single-character chunks get an extra xor with 0xd first.
        chars[0] = (chars[0].code xor 0xd).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // Seven masks cycle by index, and each is combined with the key before xoring the char.
        val mask = when (index % 7) {
          0 -> 87
          1 -> 68
          2 -> 67
          3 -> 23
          4 -> 12
          5 -> 85
          else -> 13
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
