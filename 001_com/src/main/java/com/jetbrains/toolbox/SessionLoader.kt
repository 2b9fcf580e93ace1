/*
 * Reloads the session for an account switch: the request is cast to AccountSwitch and its
 * accountId is passed to refreshAccount on the installer handler from the Self API. The companion
 * fills a private two-entry string table once at class load. Each length-prefixed segment is
 * XOR-decoded with key 33 and a mask picked by char position.
 */
package com.jetbrains.toolbox

private class SessionLoader(private val selfApi: SelfApi, private val request: SerializableBase) {
  suspend fun load() {
    // A request that is not an AccountSwitch makes this cast throw ClassCastException before any
    // refresh happens.
    selfApi.getInstallerHandler().refreshAccount((request as AccountSwitch).accountId)
  }

  companion object {
    private val strings: Array<String>

    // Undoes the per-position XOR applied to the string table
    @JvmStatic
    private fun decodeChars(c: Int, array: CharArray): String {
      for (i in array.indices) {
        val mask = when (i % 7) {
          0 -> 52
          1 -> 55
          2 -> 52
          3 -> 68
          4 -> 117
          5 -> 37
          else -> 93
        }
        array[i] = (array[i].code xor (c xor mask)).toChar()
      }
      return String(array).intern()
    }

    @JvmStatic
    private fun toXorChars(s: String): CharArray {
      val array = s.toCharArray()
      if (array.size <= 1) {
        array[0] = (array[0].code xor 93).toChar()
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

        objects[index++] = decodeChars(33, toXorChars(segment))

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
