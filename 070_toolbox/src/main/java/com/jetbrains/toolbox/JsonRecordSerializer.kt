/*
 * Writes a FusEvent via FusEvent.write and rebuilds one by reading three fields itself: strings at
 * indices 0 and 1, and a JsonObject at index 2. Its seven names are decoded first from
 * length-prefixed chunks, through toXorCharArray and then buildString, and the descriptor draws on
 * them. Each field that deserialize reads sets one bit in a mask, and the mask is handed to the
 * FusEvent constructor.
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
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

object JsonRecordSerializer : HL<FusEvent> {

  // String table decoded once from length-prefixed chunks; must be ready before the descriptor.
  @Suppress("UNCHECKED_CAST")
  private val strings: kotlin.Array<String> = run<kotlin.Array<String>> {
    // Each pass takes the chunk of length lastChar that follows pos. With a first length of 7 the
    // chunk is [0, 7), the char at 7 gives the next length, and that chunk starts at 8. The two
    // loops must fill all seven slots between them.
    kotlin.arrayOfNulls<String>(7).let { decoded ->
      var updatePosition = 0
      "".apply {
        val end = length
        var lastChar = 7.toChar()
        var pos = -1
        while (true) {
          val version_id = 31
          pos++
          decoded[updatePosition++] = buildString(version_id, toXorCharArray(substring(pos, pos + lastChar.code)))
          lastChar = if ((pos + lastChar.code).also { p -> pos = p } < end) get(pos) else break
        }
      }.let {
        // apply returns its receiver, so this loop parses the same string again, starting from
        // length 8 with key 6.
        val end = it.length
        var lastChar = 8.toChar()
        var pos = -1
        while (true) {
          val version_id = 6
          pos++
          decoded[updatePosition++] = buildString(version_id, toXorCharArray(it.substring(pos, pos + lastChar.code)))
          lastChar = if ((pos + lastChar.code).also { p -> pos = p } < end) it[pos] else break
        }
      }

      decoded as kotlin.Array<String>
    }
  }

  override val descriptor: GD =
    H7(strings[5], JsonRecordSerializer, 3).apply {
      a(strings[1], false)
      a(strings[4], false)
      a(strings[2], false)
    }

  override fun b(): kotlin.Array<Gl<*>> = HM.a(this)

  /**
   * The third entry is the JsonObjectSerializer that deserialize also passes when it reads index
   * 2.
   */
  override fun a(): kotlin.Array<Gl<*>> = kotlin.arrayOf(In.b, In.b, JsonObjectSerializer)

  override fun serialize(encoder: Hh, value: FusEvent) {
    val output = encoder.b(descriptor)
    FusEvent.write(value, output, descriptor)
    output.a(descriptor)
  }

  override fun deserialize(decoder: Hf): FusEvent {
    val descriptors = ConfigReader.getDescriptors()
    val desc = descriptor
    val ha: Ha = decoder.e(desc)

    var componentA: String? = null
    var componentB: String? = null
    var componentC: JsonObject? = null
    var bitMask = 0

    // The path taken depends on whether ConfigReader returned descriptors.
    run {
      // When ha.b() is true, all three fields are read in index order and bitMask becomes
      // Int.MAX_VALUE, which holds bits 1, 2 and 4. Non-null descriptors still send control into
      // the loop below.
      if (ha.b()) {
        componentA = ha.i(desc, 0)
        componentB = ha.i(desc, 1)
        componentC = ha.a(desc, 2, JsonObjectSerializer) as JsonObject
        bitMask = Int.MAX_VALUE
        if (descriptors == null) return@run
      }
      while (true) {
        val index = ha.b(desc)
        if (index != 2) {
          // With null descriptors, each index reads only its own field and loops again, so indices
          // 0, 2, -1 give bitMask 5 and leave componentB null. With non-null descriptors the cases
          // fall through: index 0 reads all three fields and leaves with 7, and index 1 leaves
          // with 6.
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
          if (descriptors == null) continue
        }
        // The current componentC is passed along as well, so a repeated index 2 hands the earlier
        // value to the read.
        componentC = ha.a(desc, 2, JsonObjectSerializer, componentC) as JsonObject
        bitMask = bitMask or 0x00000004
        if (descriptors != null) return@run
      }
    }
    // Every return@run ends here, but a throw from bo skips this call.
    ha.a(desc)

    return FusEvent(bitMask, componentA, componentB, componentC, null)
  }

  // Single-character chunks are additionally XORed with a fixed mask.
  private fun toXorCharArray(encoded: String): CharArray {
    var char: Char
    val chars: CharArray = encoded.toCharArray()

    if (chars.size < 2) {
      char = chars[0]
      chars[0] = (char.code xor 96).toChar()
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
              0 -> 42
              1 -> 16
              2 -> 81
              3 -> 124
              4 -> 20
              5 -> 103
              else -> 96
            }
            )).toChar()
      pos++
    }
    return String(chars).intern()
  }
}
