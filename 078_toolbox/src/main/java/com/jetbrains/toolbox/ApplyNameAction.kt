/*
 * Each call sends one entry through CommandHandler.forwardPutEntry. The key is a decoded label.
 * The value is an object built by objectOf from two labeled pairs: the handler profile's fullName
 * and the string passed in. The companion decodes four labels once, from two blocks that use keys
 * 30 and 95.
 */
package com.jetbrains.toolbox

class ApplyNameAction(private val commandHandler: CommandHandler): (String) -> Unit {
  override fun invoke(p1: String) {
    // commandHandler.profile.fullName is read at each call, not at construction, so the entry
    // carries the profile name current at that moment.
    commandHandler.forwardPutEntry(labels[2], objectOf(labels[1] to commandHandler.profile.fullName, labels[0] to p1))
  }

  companion object {
    
    @kotlin.jvm.JvmStatic
        private val labels: Array<String>

    // Decodes the string table, stored as two blocks with their own keys
    init {
      // The first block starts with a segment of 8 chars and key 30; the second starts with 26
      // chars and key 95. Within a block, each later segment length is read from the char right
      // after the previous segment.
      val result = arrayOfNulls<String>(4)
      var count = 0
      var data = ""
      var length = "".length
      var size = 8
      var index = -1
      var key = 30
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
        size = 26
        index = -1
        key = 95
        lastBlock = true
      }
      labels = result as Array<String>
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2d).toChar()
      }
      return chars
    }

    /**
     * XOR undoes itself, so running the same key and mask sequence twice gives back the input.
     * Indexes 6 and 13 both use mask 45.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 10
          1 -> 21
          2 -> 115
          3 -> 35
          4 -> 103
          5 -> 69
          else -> 45
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
