/*
 * Reads and writes MarkFavoriteAction values through a two-field descriptor built from the
 * serialNames table, which must be initialized first because descriptor indexes it at 1, 0 and 4.
 * deserialize reads field 0 as the project id and field 1 as the favorite flag, records in the
 * bitmask seen which fields it read, and builds a MarkFavoriteAction from them. serialize
 * delegates the field writing to MarkFavoriteAction.write.
 */
package com.jetbrains.toolbox

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HF
import c.b.d.HL
import c.b.d.HM
import c.b.d.In

object ProjectRequestSerializer : HL<MarkFavoriteAction> {
  // Serial names are stored XOR-encoded in chunks and decoded at initialization
  private val serialNames : Array<String> = run {
    val names = Array(6) { "" }
    var count =0
    var encoded = ""
    var length = encoded.length
    // Later chunk lengths come from the char code of the character just before each chunk, which
    // offset++ steps over.
    var chunkLength = 11
    var offset = -1
    OUT@ while (true) {
      var key = 84
      offset++
      var chunk = encoded.substring(offset,offset+chunkLength)
      var state = -1
      while (true) {
        val name = xorDecode(key, toXorChars(chunk))
        when (state) {
          0 -> {
            names[count++] = name
            offset+=chunkLength;if (offset<length) chunkLength= encoded[offset].toInt() else break@OUT
          }
          else -> {
            names[count++] = name
            offset+=chunkLength;if (offset<length) {
              chunkLength= encoded[offset].toInt() ; continue@OUT
            } else{
              encoded = ""
              length = encoded.length
              chunkLength = 5
              offset=-1
            }
          }
        }
        // Chunks after the first in an outer pass use key 47 and state 0, where reaching the end
        // of encoded stops decoding.
        key=47; offset++; chunk = encoded.substring(offset,offset+chunkLength); state=0
      }
    }
    names
  }
  override val descriptor: GD = H7(serialNames[1], this, 2).also { desc ->
    desc.a(serialNames[0], false)
    desc.a(serialNames[4], false)
  }
  override fun a(): Array<Gl<*>> {
    return arrayOf(In.b, HF.b)
  }
  override fun deserialize(decoder: Hf): MarkFavoriteAction {
    val markers = CommandFlags.commands()
    var seen = 0
    var projectId : String? = null
    var favorite = false
    val input = decoder.e(descriptor)
    var skipLoop = false
    if (input.b()) {
      projectId = input.i(descriptor, 0)
      favorite = input.a(descriptor, 1)
      seen = Int.MAX_VALUE
      skipLoop = markers == null
    }
    // skipLoop is set only when markers is null, so with markers present the loop still runs, but
    // for at most one pass.
    PRIVATE@ while (!skipLoop) {
      val index = input.b(descriptor)

      when (index) {
        -1 -> break@PRIVATE
        0 -> {
          projectId = input.i(descriptor, 0); seen=seen or 1
          if (markers == null)
            continue@PRIVATE
        }
        // Index 1 falls through to the shared favorite read and sets bit 2. With markers null,
        // indexes 0, then 1, then -1 leave seen = 3.
        1 -> {
        }

        else -> throw bo(index)
      }; favorite = input.a(descriptor, 1); seen=seen or 2
      if (markers != null)
        break@PRIVATE
    }

    input.a(descriptor)

    return MarkFavoriteAction(seen, projectId, favorite, null)
  }
  override fun serialize(encoder: Hh, value: MarkFavoriteAction) {
    val output = encoder.b(descriptor)
    MarkFavoriteAction.write(value, output, descriptor)
    output.a(descriptor)
  }

  override fun b(): Array<Gl<*>> = HM.a(this)

  /**
   * Only one-character chunks change here: that character is XORed with 0x38 before xorDecode.
   */
  private fun toXorChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
      cs[0] = cs[0].toInt().xor(0x38).toChar()
    }
    return cs
  }

  private fun xorDecode(key: Int, cs:CharArray): String {
    for (index in cs.indices) {
      val c = cs[index]
      // Masks repeat every 7 characters, so with key 84, index 8 is XORed with 84 xor 76 = 24.
      val mask = when (index % 7 ) {
        0 ->  86
        1 ->  76
        2 ->  21
        3 ->  69
        4 ->  76
        5 ->  125
        else -> 56
      }
      cs[index] = (c.toInt().xor(key xor mask )).toChar()
    }
    return String(cs).intern()
  }
}
