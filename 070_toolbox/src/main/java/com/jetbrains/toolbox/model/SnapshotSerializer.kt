/*
 * Converts PageEntry values to and from a three-element form. serialize hands the element writing
 * to PageEntry.write, between two calls on the composite output. deserialize reads index 0 (a
 * flag), 1 (a ServiceEntry) and 2 (a ToolDescriptor), records which ones arrived in a bit mask,
 * and passes that mask to the PageEntry constructor. Element names come from a private string
 * table filled by the init block. That block must stay above descriptor, because Kotlin runs
 * object initializers in textual order and reading an unset lateinit throws.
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
object SnapshotSerializer : HL<PageEntry> {

  private lateinit var stringTable: Array<String>

  // Decodes the string table from the encoded data in two passes.
  init {
    val array = arrayOfNulls<String>(7)
    var index = 0
    var data = ""
    var length = data.length
    var chunk = 4
    var offset = -1
    // The first segment's length is the starting chunk of 4. After that, each segment is preceded
    // by a character whose code gives its length, and offset steps past that character before the
    // segment is cut.
    outer@ while (true) {
      var key = 104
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
          // When the first data runs out, the second pass restarts at offset -1 with a first
          // segment of 8 under key 52. The seven slots must hold the segments of both passes
          // together.
          data = ""
          length = data.length
          chunk = 8
          offset = -1
        }
        key = 52
        offset++
        part = data.substring(offset, offset + chunk)
        pass = 0
      }
    }
  }

  /**
   * Element positions follow the order of the add calls: stringTable[5] at 0, stringTable[0] at 1
   * and stringTable[2] at 2, the indices deserialize reads.
   */
  override val descriptor: GD = H7(stringTable[4], this, 3).apply {
    a(stringTable[5], false)
    a(stringTable[0], false)
    a(stringTable[2], false)
  }

  override fun b(): Array<Gl<*>> = super.b()

  override fun serialize(encoder: Hh, value: PageEntry) {
    val computedOutput = encoder.b(descriptor)
    PageEntry.write(value, computedOutput, descriptor)
    computedOutput.a(descriptor)
  }

  override fun deserialize(decoder: Hf): PageEntry {
    // A null holder switches the decoding loop to its alternative path.
    val holder = PluginDescriptor.getHolder()
    // Bit 1 marks the flag, bit 2 the ServiceEntry and bit 4 the ToolDescriptor. The sequential
    // branch sets every bit at once through Int.MAX_VALUE.
    var seenMask = 0
    var active = false
    var service: ServiceEntry? = null
    var settings: ToolDescriptor? = null

    val composite = decoder.e(descriptor)

    val sequential = composite.b()
    if (sequential) {
      active = composite.a(descriptor, 0)
      service = composite.a(descriptor, 1, ServiceEntrySerializer.INSTANCE) as ServiceEntry?
      settings = composite.b(descriptor, 2, SettingsSerializer.instance) as ToolDescriptor?
      seenMask = Int.MAX_VALUE
    }
    if (!sequential || holder == null) {
      loop@ while (true) {
        val index = composite.b(descriptor)
        // With a non-null holder, each index reads only its own element and loops: index 1 skips
        // the flag block and reads service, and index 2 skips the service block as well. Any index
        // other than -1 to 2 throws bo(index).
        when (index) {
          -1 -> break@loop
          0 -> {
            active = composite.a(descriptor, 0)
            seenMask = seenMask or 1
            if (holder != null) {
              continue@loop
            }
          }
          1, 2 -> {}
          else -> throw bo(index)
        }
        if (index != 2) {
          service = composite.a(descriptor, 1, ServiceEntrySerializer.INSTANCE, service) as ServiceEntry?
          seenMask = seenMask or 2
          if (holder != null) {
            continue@loop
          }
        }
        settings = composite.b(descriptor, 2, SettingsSerializer.instance, settings) as ToolDescriptor?
        seenMask = seenMask or 4
        if (holder == null) {
          break@loop
        }
      }
    }

    composite.a(descriptor)

    return PageEntry(seenMask, active, service, settings, null)
  }

  override fun a(): Array<Gl<*>> = arrayOf<Gl<*>>(
    HF.b,
    ServiceEntrySerializer.INSTANCE,
    Gz.a(SettingsSerializer.instance)
  )

  /**
   * Only a one-character input is altered, by XORing it with 0x48; longer inputs come back as
   * their plain char array.
   */
  private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x48).toChar()
    }
    return chars
  }

  /**
   * Each char is XORed with key xor a mask picked by its position mod 7. For example, position 0
   * under key 104 uses 104 xor 127 = 23. The result is interned.
   */
  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 127
        1 -> 72
        2 -> 107
        3 -> 127
        4 -> 56
        5 -> 41
        else -> 72
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
