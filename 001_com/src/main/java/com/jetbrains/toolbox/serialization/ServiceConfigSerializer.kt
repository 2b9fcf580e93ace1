/*
 * Converts ServiceConfig to and from an encoded structure of four elements: three strings, then a
 * list decoded with ItemListSerializer. Serialization opens a structure from the descriptor, lets
 * ServiceConfig.writeSelf write the fields, then ends the structure. Deserialization reads the
 * elements into locals and passes them, with a presence mask, to the ServiceConfig constructor.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.Hj
import c.b.d.Il

public object ServiceConfigSerializer : HJ<ServiceConfig> {
  override val descriptor: GB = H5("[8", this, 4).apply {
      a("\u0011e", false)
      a("6+n)e", false)
      a("\"!}w\u0006", false)
      a("0*n+", false)
  }

      public override fun serialize(encoder: Hf, `value`: ServiceConfig) {
    val output = encoder.b(descriptor)
    ServiceConfig.writeSelf(`value`, output, descriptor)
    output.a(descriptor)
  }

      public override fun deserialize(decoder: Hd): ServiceConfig = run {
    // Bit n is set once element n is read; reading only elements 0 and 3 gives 0x1 or 0x8 = 9.
    var seenMask = 0
    var firstValue: String? = null
    var secondValue: String? = null
    var thirdValue: String? = null
    var entryLists: MutableList<PageEntryList?>? = null
    val input = decoder.e(descriptor)
    if (input.b()) {
      firstValue = input.i(descriptor, 0)
      secondValue = input.i(descriptor, 1)
      thirdValue = input.i(descriptor, 2)
      entryLists = input.a<MutableList<PageEntryList?>>(descriptor, 3, Hj(ItemListSerializer))
      // All bits are set, so every element counts as present.
      seenMask = 2147483647
    } else {
      loop@ while (true) {
        // A value of -1 ends the loop, and an index outside 0 to 3 throws bo.
        val index = input.b(descriptor)
        when (index) {
          -1 -> break@loop
          0 -> {
            firstValue = input.i(descriptor, 0)
            seenMask = seenMask or 0x1
          }
          1 -> {
            secondValue = input.i(descriptor, 1)
            seenMask = seenMask or 0x2
          }
          2 -> {
            thirdValue = input.i(descriptor, 2)
            seenMask = seenMask or 0x4
          }
          3 -> {
            entryLists = input.a<MutableList<PageEntryList?>>(descriptor, 3, Hj(ItemListSerializer), entryLists)
            seenMask = seenMask or 0x8
          }
          else -> throw bo(index)
        }
      }
    }
    // Ends the structure before the object is built.
    input.a(descriptor)
    ServiceConfig(seenMask, firstValue, secondValue, thirdValue, entryLists, null)
  }

      public override fun childSerializers(): Array<Gj<*>> = arrayOf<Gj<*>>(
      Il.b,
      Il.b,
      Il.b,
      Hj(ItemListSerializer)
  )
}
