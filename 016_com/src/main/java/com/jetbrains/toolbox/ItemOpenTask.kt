/*
 * Parses an incoming request into an item and passes it to the first plugin that accepts it. If
 * the request does not parse, the raw request is logged and the task stops. A parsed item is
 * logged as encoded JSON before any plugin is checked. Plugins are checked in the order the outer
 * LinkHandler returns them, so that order decides which matching plugin wins.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W8

internal class ItemOpenTask(private val `$outer`: LinkHandler, private val request: fR) : () -> Unit {
  override fun invoke() {
    val st = InstalledApp.getStrings()
    val item = BaseModel.COMPANION.parse(request)
    if (item == null) {
      W8.i.d(strings[1] + request)
      return
    }

    // The log comes before dispatch, so every parsed item is recorded even when no plugin matches
    // it.
    W8.i.b(strings[0] + item.toEncodedJson())
    // At most one plugin handles an item, because the loop returns after the first match. If no
    // plugin matches, the task ends without any further log or notice.
    for (plugin: Plugin in `$outer`.getPlugins()) {
      if (plugin.matches(item)) {
        plugin.handle(item)
        return
      }
      // When InstalledApp.getStrings() returns non-null, the loop stops after checking only the
      // first plugin.
      if (st != null) {
        break
      }
    }
  }

  companion object {
    private val strings: Array<String> = init()

    private fun xorChars(s: String): CharArray {
      val chars = s.toCharArray()
      return if (chars.size < 2) {
        val first = 0
        chars[first] = (chars[first].toInt() xor 86).toChar()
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
          0 -> 51
          1 -> 23
          2 -> 63
          3 -> 43
          4 -> 60
          5 -> 89
          else -> 86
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
      var chunk = '\u0017'.toInt()
      var pos = -1
      while (true) {
        pos++
        val part = decodeString(120, xorChars(data.substring(pos, pos + chunk)))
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
