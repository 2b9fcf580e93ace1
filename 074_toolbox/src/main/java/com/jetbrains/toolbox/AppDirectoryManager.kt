package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import java.io.File

/**
 * Decides whether installed items may be modified and removes their directories.
 */
class AppDirectoryManager private constructor() {

  @Suppress("UNCHECKED_CAST")
  private companion object {
    val strings: Array<String>

    init {
      val decoded = arrayOfNulls<String>(3)
      var count = 0
      val encoded = ""
      val length = encoded.length
      var chunkLength = ' '.code
      var index = -1
      // Each chunk is preceded by its length
      while (true) {
        index++
        decoded[count++] = decode(81, prepare(encoded.substring(index, index + chunkLength)))
        index += chunkLength
        if (index >= length) {
          break
        }
        chunkLength = encoded[index].code
      }
      strings = decoded as Array<String>
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // Single-character chunks carry an extra mask
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2b).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 120
          1 -> 61
          2 -> 77
          3 -> 55
          4 -> 85
          5 -> 112
          else -> 43
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }


  /**
   * Checks if the specified [ToolboxItem] can be modified.
   *
   * @param item The [ToolboxItem] to be checked for modification.
   * @return `true` if the item can be modified, `false` otherwise.
   */
  fun canModify(item: ToolboxItem): Boolean {
    return item.isCustom || when {
      environment.isWindows && item.installLocation != null -> true
      environment.isMac -> true
      environment.isLinux -> {

        val item2 = File(item.path)

        item2.canWrite() && item2.parentFile.canWrite()
      }
      else -> false
    }
  }


  private fun removeAppDirectory(item: FeedItem, appDir: File) {
    if(!appDir.exists()) {
      abort("${strings[0]}${item.name}${strings[1]}")
    }

    appDir.deleteDirectory()
  }
}
