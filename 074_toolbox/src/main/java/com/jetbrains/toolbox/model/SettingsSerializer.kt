/*
 * SettingsSerializer converts Settings to and from an encoded form through a descriptor of seven
 * indexed elements, whose names are unmasked when the object is initialised. deserialize either
 * reads all seven elements in order or loops over the indexes the input reports. It records each
 * field it reads as a bit in a mask. That mask goes to the Settings bit-mask constructor, which
 * fills unread fields with their defaults.
 */
package com.jetbrains.toolbox.model

import c.b.H5
import c.b.a.Ii
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Jj
import c.b.d.Jo
import c.b.d.Ju
import c.b.d.Jv

import kotlin.aA
import kotlin.o9
import kotlin.oR

@oR(a = "This synthesized declaration should not be used directly", b = o9(a = "", b = []), c = aA.HIDDEN)
object SettingsSerializer : Ju<Settings> {
  // Two masked blobs of length-prefixed segments; the first segment of each blob has a fixed length
  private val strings: Array<String> = run {
    val decoded = arrayOfNulls<String>(11)
    var count = 0
    var data = ""
    var length = data.length
    var chunkLength = 18
    var offset = -1
    var key = 122
    var lastPart = false
    while (true) {
      // After each segment, offset points at the length character of the next segment, so it is
      // advanced past that character first. The first segment has no length character, because
      // offset starts at -1 and its length is preset.
      offset++
      decoded[count++] = decode(key, unmask(data.substring(offset, offset + chunkLength)))
      offset += chunkLength
      if (offset < length) {
        chunkLength = data[offset].code
        continue
      }
      if (lastPart) {
        break
      }
      // Once the first blob is used up, the state is reset for the second blob, with its own key
      // and first-segment length. lastPart makes the loop end after that blob.
      data = ""
      length = data.length
      chunkLength = 13
      offset = -1
      key = 36
      lastPart = true
    }
    decoded as Array<String>
  }

  /**
   * strings[7] names the descriptor. The seven element names are added in the index order 0 to 6
   * that writeSelf and deserialize rely on.
   */
  override val descriptor: Im = JQ(strings[7], this, 7).also {
    it.a(strings[3], true)
    it.a(strings[0], true)
    it.a(strings[6], true)
    it.a(strings[4], true)
    it.a(strings[8], true)
    it.a(strings[9], true)
    it.a(strings[5], true)
  }

  override fun b(): Array<H5<*>> {
    return Jv.a(this)
  }

  override fun serialize(encoder: I1, value: Settings) {
    val serialDesc = descriptor
    val output = encoder.b(serialDesc)
    Settings.writeSelf(value, output, serialDesc)
    output.a(serialDesc)
  }

  override fun deserialize(decoder: IZ): Settings {
    val serialDesc = descriptor
    var bitMask0 = 0
    var enabled = false
    val guard = FeedItem.flowGuard()
    var properties: Map<String, String>? = null
    var buildForInstalled = false
    var buildForManuallyInstalled = false
    var channel: UpdateChannel? = null
    var forceUseCdn = false
    var experimental: Boolean? = null
    val input = decoder.e(serialDesc)
    run f@{
      if (input.b()) {
        enabled = input.a(serialDesc, 0)
        properties = input.a(serialDesc, 1, Jj(J7.b, J7.b))
        buildForInstalled = input.a(serialDesc, 2)
        buildForManuallyInstalled = input.a(serialDesc, 3)
        channel = input.b(serialDesc, 4, UpdateChannelSerializer)
        forceUseCdn = input.a(serialDesc, 5)
        experimental = input.b(serialDesc, 6, Jo.b)
        // 2147483647 has every low bit set, so bits 1 through 64 all mark the seven fields as
        // read.
        bitMask0 = 2147483647
        if (guard != null) return@f
      }
      l@ while (true) {
        var index = input.b(serialDesc)
        // Without the guard every later element is read in turn and decoding stops after the last one
        while (true) {
          when (index) {
            -1 -> break@l
            0 -> {
              enabled = input.a(serialDesc, 0)
              bitMask0 = bitMask0 or 1
            }
            2 -> {
              buildForInstalled = input.a(serialDesc, 2)
              bitMask0 = bitMask0 or 4
            }
            3 -> {
              buildForManuallyInstalled = input.a(serialDesc, 3)
              bitMask0 = bitMask0 or 8
            }
            1 -> {
              properties = input.a(serialDesc, 1, Jj(J7.b, J7.b), properties)
              bitMask0 = bitMask0 or 2
            }
            4 -> {
              channel = input.b(serialDesc, 4, UpdateChannelSerializer, channel)
              bitMask0 = bitMask0 or 16
            }
            5 -> {
              forceUseCdn = input.a(serialDesc, 5)
              bitMask0 = bitMask0 or 32
            }
            6 -> {
              experimental = input.b(serialDesc, 6, Jo.b, experimental)
              bitMask0 = bitMask0 or 64
            }
            else -> throw bo(index)
          }
          // With the guard present, the next index comes from input.b again instead of counting
          // up.
          if (guard != null) continue@l
          if (index == 6) break@l
          index++
        }
      }
    }
    input.a(serialDesc)
    // For example, if only indexes 0 and 5 were read, bitMask0 is 1 or 32, which is 33. The
    // constructor then keeps enabled and forceUseCdn and uses defaults for the rest.
    return Settings(bitMask0, enabled, properties, buildForInstalled, buildForManuallyInstalled, channel, forceUseCdn, experimental, null)
  }

  override fun a(): Array<H5<*>> {
    // Indexes 4 and 6, the nullable channel and experimental, are the only entries wrapped in
    // Ii.a.
    return arrayOf(Jo.b,
        Jj(J7.b, J7.b),
        Jo.b,
        Jo.b,
        Ii.a(UpdateChannelSerializer),
        Jo.b,
        Ii.a(Jo.b))
  }

  private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    // Only a one-character segment is altered, by XORing its single char with 0x5F; longer
    // segments pass through unchanged.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x5F).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 53
        1 -> 47
        2 -> 12
        3 -> 69
        4 -> 53
        5 -> 16
        else -> 95
      }
      // Each char is XORed with key xor a mask chosen by index mod 7. For key 122 at index 8, the
      // mask is 47, and 122 xor 47 is 85.
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
