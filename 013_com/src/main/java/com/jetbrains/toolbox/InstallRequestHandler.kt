package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import org.tinylog.Za.ZVk

/**
 * Handles install requests. A request is ignored and logged when an inactive, disabled item with the same name
 * uses a different update channel; otherwise the [callback] is invoked with the item's info and settings.
 * Requests without settings are skipped.
 */
internal class InstallRequestHandler(private val queue: PatchManager, private val callback: (ProductInfo2, Zga?) -> Unit) : AbstractItemListener() {

  override fun getName(): String {
    return messages[4]
  }

  override fun handle(tool: InstalledTool) {
    val info = tool.info
    val settings = info.settings
    if (settings.isNullOrEmpty()) {
      return
    }

    queue.getInactive().forEach {
      if (it.name == tool.name && it.updateChannel != tool.updateChannel && !it.isEnabled) {
        ZVk.Zd(messages[3] + tool.name)
        return
      }
    }

    ZVk.Zd(messages[2] + tool.name + messages[1])
    (this.callback)(info, settings)
  }

  companion object {
    private val messages = decodeMessages()

    // Messages are stored XOR-encoded in two blocks, each with its own key, and decoded once.
    private fun decodeMessages(): Array<String> {
      val result = Array(7) { "" }
      var count = 0
      var encoded = ""
      var length = encoded.length
      var chunkLength = 7
      var key = 114
      var offset = -1
      var secondPart = false
      while (true) {
        offset++
        result[count++] = decode(key, toChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = encoded[offset].toInt()
          continue
        }
        if (secondPart) {
          break
        }
        secondPart = true
        encoded = ""
        length = encoded.length
        chunkLength = 4
        key = 60
        offset = -1
      }
      return result
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x26).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 67
          1 -> 113
          2 -> 84
          3 -> 40
          4 -> 29
          5 -> 11
          else -> 38
        }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
