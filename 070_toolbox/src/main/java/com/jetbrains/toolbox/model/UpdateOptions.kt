/*
 * Holds two update preferences with defaults false and true. A seen-bit constructor falls back to
 * those defaults, and a companion write skips a value equal to its default unless output.a for
 * that index returns true. toString takes its labels from a companion string table decoded in the
 * companion init.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import c.b.d.Il

@Gs
data class UpdateOptions(
  var updateAllAutomatically: Boolean = false,
  var restartDockWhenUpdated: Boolean = true
) {

  @Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
  )
  /**
   * A field whose bit is missing from seen1 keeps the primary default. A field whose bit is
   * present takes the argument only while holder is non-null; with a null holder, both end at
   * false and true. For example, seen1 = 1 with a non-null holder and arguments (true, false)
   * yields (true, true), because bit 2 is unset.
   */
  constructor(
    seen1: Int,
    @Gr(
      "update_all_automatically"
    ) updateAllAutomatically: Boolean,
    @Gr(
      "restart_dock_when_updated"
    ) restartDockWhenUpdated: Boolean,
    serializationConstructorMarker: Il?
  ) : this() {
    val holder = PluginDescriptor.getHolder()
    if ((seen1 and 1) != 0) {
      this.updateAllAutomatically = updateAllAutomatically
      if (holder == null) {
        this.updateAllAutomatically = false
      }
    } else {
      this.updateAllAutomatically = false
    }
    if ((seen1 and 2) != 0) {
      this.restartDockWhenUpdated = restartDockWhenUpdated
      if (holder != null) {
        // Returning here keeps the argument; falling through resets the field to true.
        return
      }
    }
    this.restartDockWhenUpdated = true
  }

  override fun toString(): String {
    return StringBuilder()
      .append(stringTable[0])
      .append(updateAllAutomatically)
      .append(stringTable[1])
      .append(restartDockWhenUpdated)
      .append("")
      .toString()
  }

  override fun hashCode(): Int {
    // (true, true) hashes to 1 * 31 + 1 = 32, and (false, true) hashes to 1.
    return (if (updateAllAutomatically) 1 else 0) * 31 + (if (restartDockWhenUpdated) 1 else 0)
  }

  override fun equals(other: Any?): Boolean {
    return this === other || other is UpdateOptions &&
      updateAllAutomatically == other.updateAllAutomatically &&
      restartDockWhenUpdated == other.restartDockWhenUpdated
  }

  companion object {

    private lateinit var stringTable: Array<String>

    // Decodes the string table from the encoded data in two passes.
    init {
      val array = arrayOfNulls<String>(5)
      var index = 0
      var data = ""
      var length = data.length
      // Five entries: the first pass starts with a 37-character segment under key 28, the second
      // with 4 under key 16.
      var chunk = 37
      var offset = -1
      outer@ while (true) {
        var key = 28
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
            chunk = 4
            offset = -1
          }
          key = 16
          offset++
          part = data.substring(offset, offset + chunk)
          pass = 0
        }
      }
    }

    @JvmStatic
    fun write(v: UpdateOptions, output: Hd, serialDesc: GD) {
      // An element is written only when it differs from its default (false for element 0, true for
      // element 1) or when output.a for that index returns true.
      if (v.updateAllAutomatically || output.a(serialDesc, 0)) {
        output.a(serialDesc, 0, v.updateAllAutomatically)
      }
      if (!v.restartDockWhenUpdated || output.a(serialDesc, 1)) {
        output.a(serialDesc, 1, v.restartDockWhenUpdated)
      }
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Single-character inputs are XORed with 0x65.
        chars[0] = (chars[0].code xor 0x65).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      // Position 0 under key 28 uses 28 xor 54 = 42.
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 54
          1 -> 53
          2 -> 122
          3 -> 6
          4 -> 82
          5 -> 124
          else -> 101
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
