/*
 * Converts UpdateConfig to and from a two-element form, where element 0 is a flag and element 1 a
 * ToolDescriptor. serialize delegates to UpdateConfig.write. deserialize either reads both
 * elements in order or loops over the indices the decoder returns, tracks arrivals in a bit mask,
 * and hands the mask to UpdateConfig's checking constructor. The string table must be filled by
 * init before descriptor reads it.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.a.Gz
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HF
import c.b.d.HL

@Deprecated(
  message = "This synthesized declaration should not be used directly",
  replaceWith = ReplaceWith(expression = ""),
  level = DeprecationLevel.HIDDEN
)
object UpdateConfigSerializer : HL<UpdateConfig> {

  private lateinit var stringTable: Array<String>

  // Decodes the string table from the encoded data in two passes.
  init {
    // There are six entries across both passes: the first pass uses key 12 with a first segment of
    // 8, and the second uses key 43 starting at 7.
    val array = arrayOfNulls<String>(6)
    var index = 0
    var data = ""
    var length = data.length
    var chunk = 8
    var offset = -1
    outer@ while (true) {
      var key = 12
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
          chunk = 7
          offset = -1
        }
        key = 43
        offset++
        part = data.substring(offset, offset + chunk)
        pass = 0
      }
    }
  }

  /**
   * Two elements: stringTable[5] at index 0 and stringTable[0] at index 1.
   */
  override val descriptor: GD = H7(stringTable[3], this, 2).apply {
    a(stringTable[5], false)
    a(stringTable[0], false)
  }

  override fun b(): Array<Gl<*>> = super.b()

  override fun serialize(encoder: Hh, value: UpdateConfig) {
    val computedOutput = encoder.b(descriptor)
    UpdateConfig.write(value, computedOutput, descriptor)
    computedOutput.a(descriptor)
  }

  /**
   * The suppression is needed to call UpdateConfig's seen-bit constructor, which is deprecated at
   * ERROR level.
   */
  @Suppress("DEPRECATION_ERROR")
  override fun deserialize(decoder: Hf): UpdateConfig {
    // A null holder switches the decoding loop to its alternative path.
    val holder = PluginDescriptor.getHolder()
    // Bit 1 records the flag and bit 2 the settings. The sequential branch sets every bit through
    // Int.MAX_VALUE.
    var seenMask = 0
    var active = false
    var settings: ToolDescriptor? = null

    val composite = decoder.e(descriptor)

    val sequential = composite.b()
    if (sequential) {
      active = composite.a(descriptor, 0)
      settings = composite.b(descriptor, 1, SettingsSerializer.instance) as ToolDescriptor?
      seenMask = Int.MAX_VALUE
    }
    if (!sequential || holder == null) {
      loop@ while (true) {
        val index = composite.b(descriptor)
        // With a non-null holder, index 0 reads the flag and loops, and index 1 falls through to
        // the settings read and loops. -1 ends the loop and other indices throw bo(index).
        when (index) {
          -1 -> break@loop
          0 -> {
            active = composite.a(descriptor, 0)
            seenMask = seenMask or 1
            if (holder != null) {
              continue@loop
            }
          }
          1 -> {}
          else -> throw bo(index)
        }
        settings = composite.b(descriptor, 1, SettingsSerializer.instance, settings) as ToolDescriptor?
        seenMask = seenMask or 2
        if (holder == null) {
          break@loop
        }
      }
    }

    composite.a(descriptor)

    // The constructor throws bn unless both bits are set. Input that yields only index 0 leaves
    // seenMask at 1 and fails here.
    return UpdateConfig(seenMask, active, settings, null)
  }

  /**
   * Serializers in element order: HF.b for the flag, and the Gz.a-wrapped settings serializer for
   * index 1.
   */
  override fun a(): Array<Gl<*>> = arrayOf<Gl<*>>(HF.b, Gz.a(SettingsSerializer.instance))

  private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x37).toChar()
    }
    return chars
  }

  /**
   * Position 0 under key 12 uses 12 xor 32 = 44.
   */
  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 32
        1 -> 103
        2 -> 28
        3 -> 39
        4 -> 122
        5 -> 122
        else -> 55
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
