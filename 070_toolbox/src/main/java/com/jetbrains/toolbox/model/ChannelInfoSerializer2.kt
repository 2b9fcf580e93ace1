/*
 * Converts ChannelInfo3 to and from the encoded form through a two-element descriptor named from
 * its string table. serialize opens an output for the descriptor, lets ChannelInfo3.writeSelf fill
 * it, and then calls a on the output. deserialize reads elements into locals, records which ones
 * it read in a bit mask, and passes that mask to ChannelInfo3's checking constructor.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.a.Gz
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import c.b.d.HN

object ChannelInfoSerializer2 : HL<ChannelInfo3> {
  /**
   * This must stay above the init block, because object initializers run in declaration order;
   * moved below, it would still be null when init builds the descriptor.
   */
  private val stringTable: Array<String> = decodeStringTable()
  override val descriptor: GD

  init {
    val strings = stringTable
    val serialDescriptor = H7(strings[4], this, 2)
    // Names are added in element order, so this is element 0 (channelId) and the next is element 1
    // (channel). Both get false here, whereas UpdateConfigSerializer2 passes true for its two
    // defaulted properties.
    serialDescriptor.a(strings[5], false)
    serialDescriptor.a(strings[2], false)
    descriptor = serialDescriptor
  }

  override fun serialize(encoder: Hh, obj: ChannelInfo3) {
    val output: Hd = encoder.b(this.descriptor)
    ChannelInfo3.writeSelf(obj, output, this.descriptor)
    output.a(this.descriptor)
  }

  override fun deserialize(decoder: Hf): ChannelInfo3 {
    val holder = PluginDescriptor.getHolder()
    val descriptor = this.descriptor
    var seen = 0
    var channelId = 0
    var channel: ProgressItem? = null
    val input: Ha = decoder.e(descriptor)
    run {
      // When input.b() is true, both elements are read in index order without asking for indices.
      // seen then becomes Int.MAX_VALUE, so both of the constructor's bit checks pass.
      if (input.b()) {
        channelId = input.e(descriptor, 0)
        channel = input.b(descriptor, 1, ProgressItemSerializer)
        seen = Int.MAX_VALUE
        if (holder != null) {
          return@run
        }
      }
      // Otherwise input.b(descriptor) yields the next element index until it returns -1. Index 0
      // sets bit 1, index 1 sets bit 2, and any other index throws bo. Reading channel passes in
      // its previous value as the last argument.
      elements@ while (true) {
        val index = input.b(descriptor)
        when (index) {
          -1 -> break@elements
          0 -> {
            channelId = input.e(descriptor, 0)
            seen = seen or 1
            if (holder != null) {
              continue@elements
            }
          }
          1 -> {}
          else -> throw bo(index)
        }
        channel = input.b(descriptor, 1, ProgressItemSerializer, channel)
        seen = seen or 2
        if (holder == null) {
          break@elements
        }
      }
    }

    input.a(descriptor)
    return ChannelInfo3(seen, channelId, channel, null)
  }

  override fun a(): Array<Gl<*>> {
    // There is one entry per element, in descriptor order: HN for element 0, and
    // ProgressItemSerializer passed through Gz.a for element 1.
    return arrayOf(HN, Gz.a(ProgressItemSerializer))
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
    var key = 78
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
      chunkLength = 26
      key = 89
      position = -1
      secondPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
  }

  private fun xorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 117).toChar()
    }

    return chars
  }

  private fun decryptString(key: Int, src: CharArray): String {
    val size = src.size
    var mask: Char
    for (index in 0 until size) {
      mask = when (index % 7) {
        0 -> 'V'
        1 -> '\u0019'
        2 -> '1'
        3 -> '\u0002'
        4 -> 'z'
        5 -> 'h'
        else -> 'u'
      }

      src[index] = (src[index].code xor (key xor mask.code)).toChar()
    }

    return String(src).intern()
  }
}
