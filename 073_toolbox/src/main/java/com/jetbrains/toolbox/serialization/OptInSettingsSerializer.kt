/*
 * Converts OptInSettings to and from a structure of one boolean element. serialize places
 * OptInSettings.writeSelf between opening and ending the structure. deserialize reads element 0
 * either directly or through an index loop, and sets bit 0 of a mask when it is read.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GN
import c.b.d.GT
import c.b.d.He

object OptInSettingsSerializer : GT<OptInSettings> {
  private val s = arrayOf("\"U>RS\u0017Z/US7\u0018X$\u0001\u0004>\u007f\u000e\u000fE)<n/]\u0005Jh3", "\u00123f\u0002nV3m", "\u001c\u0016l<)p1", ")h\u0015+*_\u0018)j\u0005!\"\\", "/}Ch^l*X~Ii", "#g")

  override val descriptor = He(s[0], OptInSettingsSerializer, 1).also {
    it.a(s[3], true)
  }

  override fun serialize(encoder: Gp, value: OptInSettings) {
    val desc = descriptor
    val output = encoder.b(desc)
    OptInSettings.writeSelf(value, output, desc)
    output.a(desc)
  }

  override fun deserialize(decoder: Gn): OptInSettings {
    val desc = descriptor
    var seen = 0
    // This false is dropped when bit 0 stays unset, because the constructor then uses true.
    // Example: an empty structure gives seen = 0 and enabled = true.
    var enabled = false
    val input = decoder.e(desc)
    if (input.b()) {
      enabled = input.a(desc, 0)
      seen = Int.MAX_VALUE
    } else {
      // Reads elements until the decoder reports the end of the structure (-1).
      loop@ while (true) {
        when (val index = input.b(desc)) {
          -1 -> break@loop
          0 -> {
            // Reading element 0 twice keeps the last value; the mask bit stays set.
            enabled = input.a(desc, 0)
            seen = seen or 1
          }
          else -> throw bn(index)
        }
      }
    }
    input.a(desc)
    return OptInSettings(seen, enabled, null)
  }

  /**
   * A single entry, for the one element at index 0.
   */
  override fun a(): Array<Ft<*>> = arrayOf<Ft<*>>(GN.b)
}
