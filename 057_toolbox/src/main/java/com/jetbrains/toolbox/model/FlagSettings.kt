/*
 * Wraps one Boolean setting whose default is true and compares and hashes it by value. Serialized
 * input arrives through the bitmask constructor, which keeps the read value only when bit 0 is set
 * and otherwise falls back to true. Output goes through writeSelf, which leaves the default out
 * unless the encoder asks for defaults. toString uses a private table that decodeStrings and
 * xorChars build once at class initialization.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlin.jvm.JvmStatic

/**
 * Leaving value out, whether in code or in input where bit 0 of seen1 is clear, yields true. For
 * example, seen1 = 0 with value false still gives true.
 */
@Serializable
public class FlagSettings(
  public final val value: Boolean = true
) {
  // Used by the serializer; the value falls back to true when it was not read.
  public constructor(
    seen1: Int,
    value: Boolean,
    serializationConstructorMarker: SerializationConstructorMarker?
  ) : this(if ((seen1 and 1) != 0) value else true)

  /**
   * Prefixes the flag with one fixed table entry.
   */
  public override fun toString(): String = "${strings[2]}$value"

  public override fun hashCode(): Int {
    var i: Int
    // Maps true to 1 and false to 0, so the two values hash apart and equal instances hash alike.
    i = if (value) 1 else 0
    return i
  }

  public override fun equals(other: Any?): Boolean {
    var j: Int
    var i: Int
    i = if (this === other) {
      1
    } else {
      val x: Boolean
      if (other is FlagSettings) {
        x = true
      } else {
        x = false
      }
      if (x == false) {
        0
      } else {
        val q: FlagSettings
        q = other as FlagSettings
        // After the identity and type checks, the result is only whether the two flags match. The
        // t0 to t3 steps pass that 0/1 value along unchanged.
        j = if (value == q.value) {
          1
        } else {
          0
        }
        val t0: Int
        val t1: Int
        if (j != 0) {
          t0 = 1
        } else {
          t0 = 0
        }
        val t2: Int
        val t3: Int
        if (t0 != 0) {
          t1 = 1
        } else {
          t1 = 0
        }
        if (t1 != 0) {
          t2 = 1
        } else {
          t2 = 0
        }
        if (t2 != 0) {
          t3 = 1
        } else {
          t3 = 0
        }
        t3
      }
    }
    return i != 0
  }

  public companion object {
    private val strings: Array<String> = decodeStrings()

    @JvmStatic
    public final fun writeSelf(
      self: FlagSettings,
      output: CompositeEncoder,
      serialDesc: SerialDescriptor
    ): Unit {
      val j: Boolean
      var flag: Boolean = false
      val t0: Int
      val t1: Boolean
      j = true
      // t0 is 1 only when value differs from the default true, so a false value is always written.
      if (j == self.value) {
        t0 = 0
      } else {
        t0 = 1
      }
      // A true value is written only when shouldEncodeElementDefault asks for it. Otherwise
      // element 0 is left out, and FlagSettingsSerializer reads the missing element back as true
      // through the bitmask constructor.
      if (t0 != 0 || output.shouldEncodeElementDefault(serialDesc, 0)) {
        flag = true
      }
      val t2: CompositeEncoder
      val t3: SerialDescriptor
      val t4: Int
      var k: Boolean = flag
      if (k) {
        t2 = output
        t3 = serialDesc
        t4 = 0
        t1 = self.value
        t2.encodeBooleanElement(t3, t4, t1)
      }
    }

    // Unpacks the two length-prefixed string blocks into the string table.
    private fun decodeStrings(): Array<String> {
      // Fills four slots. The first block is 6 chars, and each following length comes from the
      // char after the previous block. The second pass starts with length 31 and key 0x75.
      val result: Array<String?> = arrayOfNulls(4)
      var j: Int = 0
      var string: String = ""
      var maxlen: Int = string.length
      var block: Int = 6
      var i: Int = -1
      var key: Int = 0x47
      var second: Boolean = false
      l@while (true) {
        val value: String = xorChars(string.substring(++i, block + i), key)
        result[j++] = value
        i += block
        if (i < maxlen) {
          block = string[i].code
          continue@l
        }
        if (second) {
          break@l
        }
        second = true
        string = ""
        maxlen = string.length
        block = 31
        i = -1
        key = 0x75
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    /**
     * Applies the same position-modulo-7 masking as the other tables but with its own masks, and
     * interns the result.
     */
    private fun xorChars(string: String, c0: Int): String {
      val chars: CharArray = string.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 98).toChar()
      }
      var j: Int = 0
      l@while (true) {
        if (chars.size <= j) {
          break
        }
        val key: Char = chars[j]
        val mask: Int
        when (j % 7) {
          0 -> {
            mask = 48
          }
          1 -> {
            mask = 14
          }
          2 -> {
            mask = 38
          }
          3 -> {
            mask = 112
          }
          4 -> {
            mask = 77
          }
          5 -> {
            mask = 82
          }
          else -> {
            mask = 98
          }
        }
        chars[j] = (key.code xor (c0 xor mask)).toChar()
        j++
      }
      return String(chars).intern()
    }
  }
}
