/*
 * Copies the contents of one file into a ConfigFile, under the key held in the second decoded
 * string. The file is read through ReleaseUpdater's companion each time the action runs, so the
 * stored value reflects the file at call time, not at construction. invoke forwards to writeTo so
 * the class fits the (ConfigFile) -> Unit callback type.
 */
package com.jetbrains.toolbox

import java.io.File

internal class FileWriteAction(private val file: File) : (ConfigFile) -> Unit {
  fun writeTo(q: ConfigFile) {
    q.put(strings[1], ReleaseUpdater.COMPANION.readFileContent(file))
  }

  override fun invoke(q: ConfigFile) {
    this.writeTo(q)
  }

  companion object {
    /**
     * The table lives in the companion, so all instances share it, and it is decoded only once,
     * when the class loads.
     */
    private val strings: Array<String> = init()

    private fun xorChars(s: String): CharArray {
      val chars = s.toCharArray()
      return if (chars.size < 2) {
        val first = 0
        chars[first] = (chars[first].toInt() xor 53).toChar()
        chars
      } else {
        chars
      }
    }

    private fun decodeString(i: Int, cs: CharArray): String {
      val size = cs.size
      var index = 0
      while (index < size) {
        val ch = cs[index]
        val slot = index % 7
        val mask = when (slot) {
          0 -> 123
          1 -> 51
          2 -> 67
          3 -> 90
          4 -> 84
          5 -> 105
          else -> 53
        }
        cs[index] = (ch.toInt() xor i xor mask).toChar()
        index++
      }

      return String(cs).intern()
    }

    // Builds the string table from its encoded form.
    @Suppress("UNCHECKED_CAST")
    private fun init(): Array<String> {
      val table = arrayOfNulls<String>(2)
      var index = 0
      val data = ""
      val length = "".length
      var chunk = '\u0002'.toInt()
      var pos = -1
      while (true) {
        pos++
        val part = decodeString(5, xorChars(data.substring(pos, pos + chunk)))
        table[index++] = part
        pos += chunk
        if (pos >= length) {
          break
        }
        chunk = data[pos].toInt()
      }
      return table as Array<String>
    }
  }
}
