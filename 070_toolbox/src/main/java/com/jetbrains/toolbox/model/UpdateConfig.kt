/*
 * Holds a flag and an optional ToolDescriptor with value equality. A seen-bit constructor rejects
 * input lacking either field, and a companion write emits both as elements 0 and 1. The text form
 * and error messages use a companion string table that is decoded once in the companion init.
 */
package com.jetbrains.toolbox.model

import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Il

@Gs
class UpdateConfig(private val active: Boolean, private val settings: ToolDescriptor?) {

  override fun equals(other: Any?): Boolean {
    return this === other || other is UpdateConfig && active == other.active && settings == other.settings
  }

  override fun hashCode(): Int {
    // Example: active true with null settings gives 1 * 31 + 0 = 31.
    return (if (active) 1 else 0) * 31 + (settings?.hashCode() ?: 0)
  }

  override fun toString(): String {
    return StringBuilder()
      .append(stringTable[3])
      .append(active)
      .append(stringTable[1])
      .append(settings)
      .append("")
      .toString()
  }

  @Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.ERROR
  )
  /**
   * The primary constructor runs first, then both seen bits are required. For example, seen1 = 1
   * lacks bit 2 and throws bn(stringTable[0]), while Int.MAX_VALUE passes both checks.
   */
  constructor(
    seen1: Int,
    active: Boolean,
    settings: ToolDescriptor?,
    serializationConstructorMarker: Il?
  ) : this(active, settings) {
    if ((seen1 and 1) == 0) {
      throw bn(stringTable[5])
    }
    if ((seen1 and 2) == 0) {
      throw bn(stringTable[0])
    }
  }

  companion object {

    private lateinit var stringTable: Array<String>

    // Decodes the string table from the encoded data in two passes.
    init {
      val array = arrayOfNulls<String>(7)
      var index = 0
      var data = ""
      var length = data.length
      // The first pass starts with an 8-character segment under key 119; the second restarts with
      // 8 under key 99.
      var chunk = 8
      var offset = -1
      outer@ while (true) {
        var key = 119
        offset++
        var part = data.substring(offset, offset + chunk)
        var pass = -1
        while (true) {
          val decoded = decode(key, prepare(part))
          if (pass == 0) {
            array[index++] = decoded
            offset += chunk
            if (offset < length) {
              chunk = data[offset].code
            } else {
              @Suppress("UNCHECKED_CAST")
              val table = array as Array<String>
              stringTable = table
              break@outer
            }
          } else {
            array[index++] = decoded
            offset += chunk
            if (offset < length) {
              chunk = data[offset].code
              continue@outer
            }
            data = ""
            length = data.length
            chunk = 8
            offset = -1
          }
          key = 99
          offset++
          part = data.substring(offset, offset + chunk)
          pass = 0
        }
      }
    }

    @JvmStatic
    fun write(v: UpdateConfig, output: Hd, serialDesc: GD) {
      // Both elements are written unconditionally, 0 then 1, in the order UpdateConfigSerializer's
      // descriptor declares them.
      output.a(serialDesc, 0, v.active)
      output.b(serialDesc, 1, SettingsSerializer.instance, v.settings)
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      // Only a single-character input changes, XORed with 2.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 2).toChar()
      }
      return chars
    }

    /**
     * Position 0 under key 119 XORs by 119 xor 59 = 76.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 59
          1 -> 93
          2 -> 119
          3 -> 95
          4 -> 66
          5 -> 88
          else -> 2
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
