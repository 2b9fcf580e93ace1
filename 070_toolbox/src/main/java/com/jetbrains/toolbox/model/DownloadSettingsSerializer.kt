/*
 * Converts DownloadSettings to and from a structured encoding using a six-element descriptor built
 * once in init. serialize opens a structure output, lets DownloadSettings.writeSelf write the
 * fields, then closes it. deserialize either reads indices 0 to 5 in order when input.b() is true,
 * or takes indices from input.b(descriptor) until -1, so fields absent from the input keep their
 * defaults. a() lists the element serializers in the same index order.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.a.Gz
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HA
import c.b.d.HF
import c.b.d.HL
import c.b.d.In

object DownloadSettingsSerializer : HL<DownloadSettings> {
  override val descriptor: GD get() = DESCRIPTOR
  override fun serialize(encoder: Hh, value: DownloadSettings) {
    val output = encoder.b(descriptor);
    DownloadSettings.writeSelf(value, output, descriptor);
    output.a(descriptor)
  }

  override fun deserialize(decoder: Hf): DownloadSettings {
    val inputClassDesc = descriptor
    var enabled: Boolean = false
    var properties: Map<String, String>? = null
    var buildForInstalled: Boolean = false
    var buildForManuallyInstalled: Boolean = false
    var source: StringTriple? = null
    var forceUseCdn: Boolean = false
    val input = decoder.e(inputClassDesc)
    if (input.b()) {
      enabled = input.a(inputClassDesc, 0)
      properties = input.a(inputClassDesc, 1, HA(In.b, In.b))
      buildForInstalled = input.a(inputClassDesc, 2)
      buildForManuallyInstalled = input.a(inputClassDesc, 3)
      source = input.b(inputClassDesc, 4, StringTripleSerializer)
      forceUseCdn = input.a(inputClassDesc, 5)
    } else {
      loop@ while (true) {
        when (val index = input.b(inputClassDesc)) {
          -1 -> break@loop
          0 -> enabled = input.a(inputClassDesc, 0)
          1 -> properties = input.a(inputClassDesc, 1, HA(In.b, In.b), properties)
          2 -> buildForInstalled = input.a(inputClassDesc, 2)
          3 -> buildForManuallyInstalled = input.a(inputClassDesc, 3)
          4 -> source = input.b(inputClassDesc, 4, StringTripleSerializer, source)
          5 -> forceUseCdn = input.a(inputClassDesc, 5)
          else -> throw bo(index)
        }
      }
    }
    input.a(inputClassDesc)
    // A missing properties element leaves null, replaced here by the same empty map that the
    // constructor uses as default.
    return DownloadSettings(
      enabled,
      properties ?: emptyMap(),
      buildForInstalled,
      buildForManuallyInstalled,
      source,
      forceUseCdn
    )
  }

  override fun a(): Array<Gl<*>> =
    arrayOf(
      HF.b,
      HA(In.b, In.b),
      HF.b,
      HF.b,
      Gz.a(StringTripleSerializer),
      HF.b
    )

  private lateinit var DESCRIPTOR: GD
  private lateinit var strings: Array<String>

  init {
    strings = decodeStrings()
    // The 6 is the element count; names are added in index order 0 to 5 from table entries 2, 3,
    // 9, 5, 4, 6, so changing that sequence remaps names to fields.
    val h = H7(strings[1], this, 6)
      h.a(strings[2], true)
      h.a(strings[3], true)
      h.a(strings[9], true)
      h.a(strings[5], true)
      h.a(strings[4], true)
      h.a(strings[6], true)
    DESCRIPTOR = h
  }

  // The string table is kept in two masked chunks of length-prefixed segments, each chunk with its own key.
  private fun decodeStrings(): Array<String> {
    // Ten slots are filled in order, and count is the next free one.
    val table = Array(10) { "" }
    var count = 0
    var chunk = ""
    var key = 20
    var segmentLength = 5
    var position = -1
    while (true) {
      // position starts at -1 so the first increment lands on 0; later the increment steps past
      // the character holding the segment's length. With length 5, chars 0 to 4 form a segment,
      // char 5 gives the next length and the next segment starts at 6.
      position++
      table[count++] = unmask(key, premask(chunk.substring(position, position + segmentLength)))
      position += segmentLength
      if (position < chunk.length) {
        segmentLength = chunk[position].code
        continue
      }
      // The chunk with key 54 is the last one; after it the table is returned.
      if (key == 54) {
        return table
      }
      chunk = ""
      segmentLength = 7
      position = -1
      key = 54
    }
  }

  private fun premask(segment: String): CharArray {
    val chars = segment.toCharArray()
    // Only one-character segments get this extra flip by 8.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 8).toChar()
    }
    return chars
  }

  private fun unmask(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The mask repeats every 7 characters of a segment and is combined with the chunk key, so
      // char 0 under key 20 is flipped by 20 xor 63 = 43.
      val mask = when (i % 7) {
        0 -> 63
        1 -> 115
        2 -> 4
        3 -> 67
        4 -> 26
        5 -> 64
        else -> 8
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }

}
