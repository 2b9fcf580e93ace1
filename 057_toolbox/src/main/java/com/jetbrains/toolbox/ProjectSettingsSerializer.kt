/*
 * Converts MarkHiddenAction values to and from the encoder and decoder. It uses a descriptor named
 * and populated from serialNames at indexes 1, 0 and 2, so serialNames has to be declared above
 * it. deserialize reads a String project id from field 0 and a Boolean hidden flag from field 1,
 * ORing 1 and 2 into seen as each arrives. serialize leaves the field writes to
 * MarkHiddenAction.write.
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

object ProjectSettingsSerializer : HL<MarkHiddenAction> {
  // Serial names are stored XOR-encoded in chunks and decoded at initialization
  private val serialNames : Array<String> = run {
    val names = Array(6) { "" }
    var count =0
    var encoded = ""
    var length = encoded.length
    var chunkLength = 11
    var offset = -1
    OUT@ while (true) {
      var key = 59
      offset++
      var chunk = encoded.substring(offset,offset+chunkLength)
      var state = -1
      while (true) {
        val name = xorDecode(key, toXorChars(chunk))
        when (state) {
          0 -> {
            names[count++] = name
            // In state 0 (key 43), running past the end of encoded leaves the outer loop and
            // returns names.
            offset+=chunkLength;if (offset<length) chunkLength= encoded[offset].toInt() else break@OUT
          }
          else -> {
            names[count++] = name
            // In state -1 (key 59), a further length character restarts the outer loop at key 59;
            // otherwise the source is reset to 5-character chunks.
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
        key=43; offset++; chunk = encoded.substring(offset,offset+chunkLength); state=0
      }
    }
    names
  }
  override val descriptor: GD = H7(serialNames[1], this, 2).also { desc ->
    desc.a(serialNames[0], false)
    desc.a(serialNames[2], false)
  }
  override fun a(): Array<Gl<*>> {
    return arrayOf(In.b, HF.b)
  }
  override fun deserialize(decoder: Hf): MarkHiddenAction {
    val markers = CommandFlags.commands()
    var seen = 0
    var projectId : String? = null
    var hidden = false
    val input = decoder.e(descriptor)
    var skipLoop = false
    // This direct path sets seen to Int.MAX_VALUE rather than specific bits, and it skips the loop
    // only when markers is null.
    if (input.b()) {
      projectId = input.i(descriptor, 0)
      hidden = input.a(descriptor, 1)
      seen = Int.MAX_VALUE
      skipLoop = markers == null
    }
    PRIVATE@ while (!skipLoop) {
      val index = input.b(descriptor)

      when (index) {
        -1 -> break@PRIVATE
        // With markers non-null, index 0 falls through to read field 1 as well, and then the
        // single pass ends.
        0 -> {
          projectId = input.i(descriptor, 0); seen=seen or 1
          if (markers == null)
            continue@PRIVATE
        }
        1 -> {
        }

        else -> throw bo(index)
      }; hidden = input.a(descriptor, 1); seen=seen or 2
      if (markers != null)
        break@PRIVATE
    }

    input.a(descriptor)

    return MarkHiddenAction(seen, projectId, hidden, null)
  }
  override fun serialize(encoder: Hh, value: MarkHiddenAction) {
    val output = encoder.b(descriptor)
    MarkHiddenAction.write(value, output, descriptor)
    output.a(descriptor)
  }

  override fun b(): Array<Gl<*>> = HM.a(this)

  private fun toXorChars(s: String): CharArray {
    val cs = s.toCharArray()
    // A lone character is pre-XORed with 0x31; longer chunks go to xorDecode untouched.
    if (cs.size < 2) {
      cs[0] = cs[0].toInt().xor(0x31).toChar()
    }
    return cs
  }

  private fun xorDecode(key: Int, cs:CharArray): String {
    for (index in cs.indices) {
      val c = cs[index]
      // For example, index 0 with key 59 uses mask 85, so the character is XORed with 59 xor 85 =
      // 110.
      val mask = when (index % 7 ) {
        0 ->  85
        1 ->  29
        2 ->  69
        3 ->  83
        4 ->  17
        5 ->  88
        else -> 49
      }
      cs[index] = (c.toInt().xor(key xor mask )).toChar()
    }
    return String(cs).intern()
  }
}
