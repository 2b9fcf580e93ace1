/*
 * Launches a notification by asking the update manager to notify the application with a block that
 * calls onItemPrepared for the target tool; when that block runs is up to notifyApplication. The
 * companion builds a private string table once at class load. It splits a packed string into
 * length-prefixed segments and decodes each with key 15 and a seven-entry positional mask.
 */
package com.jetbrains.toolbox

class NotificationLauncher(private val updateManager: UpdateManager, private val target: InstalledTool) {
  suspend fun launch() {
    updateManager.notifyApplication { onItemPrepared(target) }
  }

  companion object {
    private val strings: Array<String>

    // Undoes the per-position XOR applied to the string table
    @JvmStatic
    private fun decodeChars(c: Int, array: CharArray): String {
      for (i in array.indices) {
        val mask = when (i % 7) {
          0 -> 94
          1 -> 37
          2 -> 100
          3 -> 95
          4 -> 114
          5 -> 44
          else -> 41
        }
        array[i] = (array[i].code xor (c xor mask)).toChar()
      }
      return String(array).intern()
    }

    @JvmStatic
    private fun toXorChars(s: String): CharArray {
      val array = s.toCharArray()
      if (array.size <= 1) {
        array[0] = (array[0].code xor 41).toChar()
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

        objects[index++] = decodeChars(15, toXorChars(segment))

        // Moves the index to the next segment's length char, and the loop ends once that index
        // reaches the end of the data.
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
