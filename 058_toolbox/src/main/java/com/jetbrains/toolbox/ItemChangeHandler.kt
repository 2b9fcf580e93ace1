package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ItemChangeHandler(private val dispatcher: CommandDispatcher) :
  Lambda<Unit>(1),
  Function1<Pair<ConfigStore, ConfigStore>, Unit> {
  override fun invoke(p1: Pair<ConfigStore, ConfigStore>) = onItemsChanged(p1)

  fun onItemsChanged(change: Pair<ConfigStore, ConfigStore>) {
    val oldConfig = change.first
    val newConfig = change.second
    CommandDispatcher.addEntry(
      dispatcher,
      strings[1],
      CommandDispatcher.getApplication(dispatcher).getInstanceId()
    )
    // The comparison uses != and so relies on the equals of whatever getInstallDir returns; equal
    // but distinct values send nothing.
    if (oldConfig.getInstallDir() != newConfig.getInstallDir()) {
      dispatcher.sendMessage(newConfig)
    }

    if (oldConfig.isAutoUpdate() != newConfig.isAutoUpdate()) {
      // The new config, not the old one, is what the status is built from.
      CommandDispatcher.sendStatus(dispatcher, newConfig)
    }

  }
  companion object {
    // Decodes the XOR-encoded string table; each entry after the first is prefixed by its length.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
      val array = arrayOfNulls<String>(2)
      var last = 0
      val encoded = ""
      val length = encoded.length
      // The first entry is 36 characters wide. The width of each later entry comes from the length
      // character just before it.
      var stride = 36
      var index = -1
      while (true) {
        index++
        array[last++] = xorDecode(57, toCharBuffer(encoded.substring(index, index + stride)))
        index += stride
        if (index >= length) {
          break
        }
        // The character code becomes the next slice width.
        stride = encoded.get(index).toInt()
      }
      array as Array<String>
    }

    private fun toCharBuffer(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only a one-character entry gets this extra XOR with 56.
        chars[0] = (chars[0].toInt() xor 56).toChar()
      }
      return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // Each character is XORed with the key combined with the mask value for its position
        // modulo 7.
        chars[i] = (chars[i].toInt() xor (key xor intArrayOf(96, 109, 6, 124, 119, 59, 56)[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
