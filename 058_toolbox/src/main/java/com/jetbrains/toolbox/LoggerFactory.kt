/*
 * Chooses a Logger implementation by platform, testing Linux, then Windows, then macOS, and
 * falling back to TinylogLogger. Only the Windows implementation receives the supplied
 * ChannelHolder. The tag is read from a small string table that is decoded when the object is
 * initialised.
 */
package com.jetbrains.toolbox

object LoggerFactory {

  val tag: String
    get() = strings[1]

  /**
   * The checks run in this order, so if more than one platform flag were true, the earlier branch
   * would win.
   */
  fun createLogger(holder: ChannelHolder): Logger {
    return if (PlatformInfo.isLinux) {
      DesktopNotifier()
    } else if (PlatformInfo.isWindows) {
      ForwardingNotifier(holder)
    } else if (PlatformInfo.isMac) {
      MacNotifier()
    } else {
      TinylogLogger()
    }
  }

    /**
     * This is the only stored property, so nothing reads it before it is assigned. The tag getter
     * is evaluated lazily on each access.
     */
    private val strings: Array<String> = initStrings()

    // Decodes the string table of length-prefixed chunks.
    private fun initStrings(): Array<String> {

        val table = Array(2) { "" }

        var count = 0

        val encoded = ""

        val length = "".length

        var chunkLength = 5

        var pos = -1

        while (true) {

            pos++

            val chunk = encoded.substring(pos, pos + chunkLength)

            // This table uses one block and a single fixed key of 20, unlike the two-block
            // decoders in the other objects.
            table[count++] = decodeString(20, toCharArray(chunk))

            pos += chunkLength

            if (pos < length) {
                // The character that follows a chunk gives the next chunk's length as its char
                // code.
                chunkLength = encoded[pos].code
            } else {
                return table
            }
        }
    }

    private fun toCharArray(text: String): CharArray {
        val charArray = text.toCharArray()

        if (charArray.size < 2) {
            // A one-character chunk is XORed with 0x58 before the cycled mask is applied.
            charArray[0] = (charArray[0].code xor 0x58).toChar()
        }

        return charArray
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        val size = chars.size

        var index = 0

        while (index < size) {
            val mask = when (index % 7) {
                0 -> 99
                1 -> 12
                2 -> 79
                3 -> 116
                4 -> 35
                5 -> 97
                else -> 88
            }

            chars[index] = (chars[index].code xor (key xor mask)).toChar()

            index++
        }

        return String(chars).intern()
    }
}
