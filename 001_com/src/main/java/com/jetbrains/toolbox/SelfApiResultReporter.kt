package com.jetbrains.toolbox

/**
 * Reports a result back to the Self API.
 */
class SelfApiResultReporter(private val selfApi: SelfApi) {
  suspend fun report(result: Pair<Boolean, String>) {
    selfApi.postValue(strings[2], FlagWithValue(result.first, result.second))
  }

  companion object {
    private val strings: Array<String>

    // Undoes the per-position XOR applied to the string table
    @JvmStatic
    private fun decodeChars(c: Int, array: CharArray): String {
      for (i in array.indices) {
        val mask = when (i % 7) {
          0 -> 18
          1 -> 110
          2 -> 101
          3 -> 59
          4 -> 94
          5 -> 99
          else -> 103
        }
        array[i] = (array[i].code xor (c xor mask)).toChar()
      }
      return String(array).intern()
    }

    @JvmStatic
    private fun toXorChars(s: String): CharArray {
      val array = s.toCharArray()
      if (array.size <= 1) {
        array[0] = (array[0].code xor 103).toChar()
      }
      return array
    }

    init {
      val objects = Array(3) { "" }
      var index = 0
      val data = ""
      val length = data.length
      var delimiter = '/'.code
      var currentIndex = -1
      // Every segment after the first is preceded by a char holding its length
      while (true) {
        currentIndex++
        val segment = data.substring(currentIndex, currentIndex + delimiter)

        objects[index++] = decodeChars(126, toXorChars(segment))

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
