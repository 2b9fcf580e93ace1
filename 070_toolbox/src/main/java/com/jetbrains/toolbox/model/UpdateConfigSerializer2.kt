/*
 * Converts UpdateConfig2 to and from the encoded form with a two-element descriptor whose names
 * come from its string table. serialize hands the opened output to UpdateConfig2.writeSelf, which
 * may skip default values. For that reason deserialize records in a bit mask which elements it
 * actually read, and UpdateConfig2's constructor keeps the defaults for the rest.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HF
import c.b.d.HL
import c.b.d.HM

object UpdateConfigSerializer2 : HL<UpdateConfig2> {
  /**
   * This is declared before init so the table exists when init reads it, since object initializers
   * run top to bottom.
   */
  private val stringTable: Array<String> = decodeStringTable()
  override val descriptor: GD

  init {
    val strings = stringTable
    val serialDescriptor = H7(strings[5], this, 2)
    // Elements are registered in index order, so settings is 0 and installAutomatically is 1,
    // matching writeSelf and deserialize.
    serialDescriptor.a(strings[1], true)
    serialDescriptor.a(strings[3], true)
    descriptor = serialDescriptor
  }

  override fun serialize(encoder: Hh, obj: UpdateConfig2) {
    val output: Hd = encoder.b(this.descriptor)
    UpdateConfig2.writeSelf(obj, output, this.descriptor)
    output.a(this.descriptor)
  }

  override fun deserialize(decoder: Hf): UpdateConfig2 {
    val descriptor = this.descriptor
    val holder = PluginDescriptor.getHolder()
    var seen = 0
    var settings: SearchFilters? = null
    var installAutomatically = false
    val input: Ha = decoder.e(descriptor)
    run {
      // On this path both elements are read in order, and seen = Int.MAX_VALUE sets both bits, so
      // both of the constructor's mask checks pass.
      if (input.b()) {
        settings = input.a(descriptor, 0, RecordSerializer)
        installAutomatically = input.a(descriptor, 1)
        seen = Int.MAX_VALUE
        if (holder != null) {
          return@run
        }
      }
      // Indices arrive in any order until -1. Index 0 decodes settings with the earlier value
      // passed in and sets bit 1, index 1 reads the flag and sets bit 2, and any other index
      // throws bo. An input holding only index 1 yields seen = 2, so settings keeps its default.
      elements@ while (true) {
        val index = input.b(descriptor)
        when (index) {
          -1 -> break@elements
          0 -> {
            settings = input.a(descriptor, 0, RecordSerializer, settings)
            seen = seen or 1
            if (holder != null) {
              continue@elements
            }
          }
          1 -> {}
          else -> throw bo(index)
        }
        installAutomatically = input.a(descriptor, 1)
        seen = seen or 2
        if (holder == null) {
          break@elements
        }
      }
    }

    input.a(descriptor)
    return UpdateConfig2(seen, settings, installAutomatically, null)
  }

  override fun a(): Array<Gl<*>> {
    // There is one entry per element in descriptor order: RecordSerializer for settings and HF for
    // the flag.
    return arrayOf(RecordSerializer, HF)
  }

  override fun b(): Array<Gl<*>> {
    return HM.a(this)
  }

  // Unpacks two encrypted, length-prefixed string blocks into the string table.
  private fun decodeStringTable(): Array<String> {
    val table = arrayOfNulls<String>(6)
    var count = 0
    var packed = ""
    var packedLength = packed.length
    var chunkLength = 7
    var key = 18
    var position = -1
    var secondPart = false
    while (true) {
      position++
      table[count++] = decryptString(key, xorChars(packed.substring(position, position + chunkLength)))
      position += chunkLength
      if (position < packedLength) {
        chunkLength = packed[position].code
        continue
      }
      if (secondPart) {
        break
      }
      packed = ""
      packedLength = packed.length
      chunkLength = 7
      key = 55
      position = -1
      secondPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
  }

  private fun xorChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only one-char chunks are changed, by one extra XOR on their single char; longer chunks pass
    // through as they are.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 'a'.code).toChar()
    }

    return chars
  }

  private fun decryptString(key: Int, src: CharArray): String {
    val size = src.size
    var mask: Char
    for (index in 0 until size) {
      mask = when (index % 7) {
        0 -> 'a'
        1 -> '`'
        2 -> '\u001e'
        3 -> 'i'
        4 -> 'v'
        5 -> '\u000f'
        else -> 'a'
      }

      src[index] = (src[index].code xor (key xor mask.code)).toChar()
    }

    return String(src).intern()
  }
}
