/*
 * Writes a DowngradeApplication via DowngradeApplication.writeSelf and rebuilds one from two
 * string fields at indices 0 and 1. Its six names come from length-prefixed chunks decoded with
 * this file's own keys and masks, and the descriptor uses entries 0, 5 and 2. Each field that
 * deserialize reads sets one bit in a mask, and the mask is passed to the DowngradeApplication
 * constructor.
 */
package com.jetbrains.toolbox

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import c.b.d.In

object StringPairSerializer : HL<DowngradeApplication> {

  // String table decoded once from length-prefixed chunks; must be ready before the descriptor.
  @Suppress("UNCHECKED_CAST")
  private val strings: kotlin.Array<String> = run<kotlin.Array<String>> {
    kotlin.arrayOfNulls<String>(6).let { decoded ->
      var updatePosition = 0
      "".apply {
        val end = length
        // The first chunk is 20 chars long and uses key 7. The loop below parses the same string
        // again, since apply returns its receiver, starting from length 7 with key 45.
        var lastChar = 20.toChar()
        var pos = -1
        while (true) {
          val version_id = 7
          pos++
          decoded[updatePosition++] = buildString(version_id, toXorCharArray(substring(pos, pos + lastChar.code)))
          lastChar = if ((pos + lastChar.code).also { p -> pos = p } < end) get(pos) else break
        }
      }.let {
        val end = it.length
        var lastChar = 7.toChar()
        var pos = -1
        while (true) {
          val version_id = 45
          pos++
          decoded[updatePosition++] = buildString(version_id, toXorCharArray(it.substring(pos, pos + lastChar.code)))
          lastChar = if ((pos + lastChar.code).also { p -> pos = p } < end) it[pos] else break
        }
      }

      decoded as kotlin.Array<String>
    }
  }

  override val descriptor: GD =
    H7(strings[0], StringPairSerializer, 2).apply {
      a(strings[5], false)
      a(strings[2], false)
    }

  override fun b(): kotlin.Array<Gl<*>> = HM.a(this)

  /**
   * Two entries, matching the two a(...) calls on the descriptor and the two indices that
   * deserialize reads.
   */
  override fun a(): kotlin.Array<Gl<*>> = kotlin.arrayOf(In.b, In.b)

  override fun serialize(encoder: Hh, value: DowngradeApplication) {
    val output = encoder.b(descriptor)
    // StringPairSerializer.descriptor is this singleton's own descriptor, the same value the calls
    // before and after it use.
    DowngradeApplication.writeSelf(value, output, StringPairSerializer.descriptor)
    output.a(descriptor)
  }

  override fun deserialize(decoder: Hf): DowngradeApplication {
    val descriptors = ConfigReader.getDescriptors()
    val desc = descriptor
    val ha: Ha = decoder.e(desc)

    var componentA: String? = null
    var componentB: String? = null
    var bitMask = 0

    // The path taken depends on whether ConfigReader returned descriptors.
    run {
      // When ha.b() is true, both strings are read in order and bitMask becomes Int.MAX_VALUE,
      // which holds bits 1 and 2. Non-null descriptors still send control into the loop.
      if (ha.b()) {
        componentA = ha.i(desc, 0)
        componentB = ha.i(desc, 1)
        bitMask = Int.MAX_VALUE
        if (descriptors == null) return@run
      }
      while (true) {
        val index = ha.b(desc)
        // With null descriptors, each index reads only its own field, so indices 1, 0, -1 give
        // bitMask 3. With non-null descriptors, index 0 falls through to read componentB too and
        // leaves with 3, while index 1 leaves with 2. Any index other than 0, 1 or -1 throws bo.
        when (index) {

          -1 -> return@run

          0 -> {
            componentA = ha.i(desc, 0)
            bitMask = bitMask or 0x00000001
            if (descriptors == null) continue
          }

          1 -> {}

          else -> throw bo(index)
        }
        componentB = ha.i(desc, 1)
        bitMask = bitMask or 0x00000002
        if (descriptors != null) return@run
      }
    }
    // Every return@run reaches this call, but a throw from bo skips it.
    ha.a(desc)

    return DowngradeApplication(bitMask, componentA, componentB, null)
  }

  // Single-character chunks are additionally XORed with a fixed mask.
  private fun toXorCharArray(encoded: String): CharArray {
    var char: Char
    val chars: CharArray = encoded.toCharArray()

    if (chars.size < 2) {
      char = chars[0]
      chars[0] = (char.code xor 107).toChar()
    }
    return chars
  }

  // XORs every character with the key and a position-dependent value.
  private fun buildString(version_id: Int, chars: CharArray): String {
    var char: Char
    var pos = 0

    while (pos < chars.size) {
      char = chars[pos]
      chars[pos] = (char.code xor (version_id xor
            when (pos % 7) {
              0 -> 43
              1 -> 16
              2 -> 52
              3 -> 53
              4 -> 100
              5 -> 14
              else -> 107
            }
            )).toChar()
      pos++
    }
    return String(chars).intern()
  }
}
