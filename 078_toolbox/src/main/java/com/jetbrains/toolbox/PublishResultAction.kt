/*
 * Each call forwards a pair of AppInfo and fR through CommandHandler.forwardPutEntry under a
 * decoded label. The value is built by objectOf from the AppInfo's settingsNode and the fR itself.
 * The companion decodes four labels once, from two blocks: the first uses key 71 and a first size
 * of 17, the second key 121 and a first size of 4.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class PublishResultAction(private val commandHandler: CommandHandler): (Pair<AppInfo, fR>) -> Unit {
  override fun invoke(p1: Pair<AppInfo, fR>) {
    // Destructuring binds ctx to the pair's first element and action to its second. settingsNode
    // is called again on every invoke, not cached.
    val (ctx, action) = p1
    commandHandler.forwardPutEntry(labels[1], objectOf(labels[2] to ctx.settingsNode(), labels[0] to action))
  }

  companion object {

    @kotlin.jvm.JvmStatic
    private val labels: Array<String>

    // Decodes the string table, stored as two blocks with their own keys
    init {
      // count is not reset between blocks, so the second block's strings follow the first block's
      // in labels. lastBlock lets the loop switch blocks exactly once before it stops.
      val result = arrayOfNulls<String>(4)
      var count = 0
      var data = ""
      var length = "".length
      var size = 17
      var index = -1
      var key = 71
      var lastBlock = false
      while (true) {
        index++
        result[count++] = decrypt(key, unmask(data.substring(index, index + size)))
        index += size
        if (index < length) {
          size = data[index].code
          continue
        }
        if (lastBlock) break
        data = ""
        length = "".length
        size = 4
        index = -1
        key = 121
        lastBlock = true
      }
      labels = result as Array<String>
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x70).toChar()
      }
      return chars
    }

    /**
     * With key 71, index 5 uses 71 xor 99 = 36, and the same mask comes back at index 12.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 64
          1 -> 10
          2 -> 83
          3 -> 87
          4 -> 74
          5 -> 99
          else -> 112
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
