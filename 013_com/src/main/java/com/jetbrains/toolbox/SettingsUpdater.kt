/*
 * Each call adds one notification to the handler's notification list. InteropBootstrap.encodeText
 * builds it from two table strings and an empty third argument. The three-entry table is built
 * once when the companion loads, by walking length-prefixed chunks and xoring each one with a
 * position-dependent mask.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativebridge.InteropBootstrap

internal class SettingsUpdater(
  val handler: ActionHandler,
) : (Unit) -> Unit {
  override fun invoke(unit: Unit) {
    applySettings(unit)
  }

  fun applySettings(unit: Unit): Unit {
    handler.getNotifications().add(
      InteropBootstrap.encodeText(
        strings[1],
        strings[0],
        "",
      )
    )
  }

  companion object {
    // Packed chunks; every chunk after the first starts with its length.
    private val strings: Array<String> = {
      val arr = Array(3, { _ -> "" })
      run {
        var pos = 0
        val packed = ""
        val len = packed.length
        var idx = -1
        // Only the first chunk's length is fixed here, and every later length is read from the
        // packed text.
        var chunkType = 6
        while (true) {
          idx++
          arr[pos++] = decode(23, unmask(packed.substring(idx, idx + chunkType)))
          idx += chunkType
          if (idx >= len) break
          chunkType = packed[idx].code
        }
      }
      arr
    }()

    private fun unmask(text: String): CharArray {
      val chars = text.toCharArray()
      // Single-character chunks are xored with 0x48 before the positional decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x48).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      var xi = 0
      while (xi < chars.size) {
        // The key is xored with a byte chosen by position mod 7. With key 23, position 0 uses 23
        // xor 104 = 127, and position 7 repeats that mask.
        val opByte = when (xi % 7) {
          0 -> 104
          1 -> 32
          2 -> 116
          3 -> 2
          4 -> 81
          5 -> 4
          else -> 72
        }
        chars[xi] = (chars[xi].code xor (key xor opByte)).toChar()
        xi++
      }
      return String(chars).intern()
    }
  }
}
