/*
 * Starts the application by putting the progress controller into its indeterminate state. The
 * companion builds a private string table once, when the class loads. It splits a packed string
 * into length-prefixed segments and runs each through toXorChars and then decodeChars.
 */
package com.jetbrains.toolbox

private class ApplicationStarter(private val progress: ProgressController) {
  suspend fun start() {
    progress.showIndeterminate()
  }

  companion object {
    private val strings: Array<String>

    // Undoes the per-position XOR applied to the string table
    @JvmStatic
    private fun decodeChars(c: Int, array: CharArray): String {
      for (i in array.indices) {
        // The mask repeats every seven chars by index, so index 9 uses the branch for 9 % 7 = 2.
        val mask = when (i % 7) {
          0 -> 59
          1 -> 116
          2 -> 13
          3 -> 66
          4 -> 50
          5 -> 105
          else -> 23
        }
        array[i] = (array[i].code xor (c xor mask)).toChar()
      }
      return String(array).intern()
    }

    @JvmStatic
    private fun toXorChars(s: String): CharArray {
      val array = s.toCharArray()
      // Only a one-char segment gets this extra XOR, using the same value as the else mask; longer
      // arrays pass through unchanged.
      if (array.size <= 1) {
        array[0] = (array[0].code xor 23).toChar()
      }
      return array
    }

    init {
      val objects = Array(2) { "" }
      var index = 0
      val data = ""
      val length = data.length
      var delimiter = '/'.code
      var currentIndex = -1
      // Every segment after the first is preceded by a char holding its length
      while (true) {
        currentIndex++
        val segment = data.substring(currentIndex, currentIndex + delimiter)

        objects[index++] = decodeChars(114, toXorChars(segment))

        currentIndex += delimiter
        if (currentIndex >= length) {
          break
        }
        delimiter = data[currentIndex].code
      }
      strings = objects
    }
  }
}
