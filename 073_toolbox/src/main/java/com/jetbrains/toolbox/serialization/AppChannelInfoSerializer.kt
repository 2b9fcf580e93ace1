/*
 * Converts AppChannelInfo to and from a structure of two string elements. serialize opens the
 * structure, lets AppChannelInfo.writeSelf write both elements, then ends it. deserialize reads
 * the elements and records each one it finds in a bit mask, which the AppChannelInfo constructor
 * then checks.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.He
import c.b.d.Hv

object AppChannelInfoSerializer : GT<AppChannelInfo> {
  private val s = arrayOf("v*\u0000c\u000f)IZc\u000b\u001a\"\u0004\u0000$\u0011a\u0003XF\u001ckC\u0004zc8\u0011gB\\P]\u0004J", "KE?", ",#", "<[x", "\u0011\u001aa\u0005\u0010B\r[", "\u001b~v")

  /**
   * Elements are added in index order, applicationId's as 0 and channelId's as 1.
   */
  override val descriptor = He(s[0], AppChannelInfoSerializer, 2).also {
    it.a(s[3], false)
    it.a(s[5], false)
  }

  override fun serialize(encoder: Gp, value: AppChannelInfo) {
    val desc = descriptor
    val output = encoder.b(desc)
    AppChannelInfo.writeSelf(value, output, desc)
    output.a(desc)
  }

  override fun deserialize(decoder: Gn): AppChannelInfo {
    val desc = descriptor
    var seen = 0
    var applicationId: String? = null
    var channelId: String? = null
    val input = decoder.e(desc)
    // When input.b() returns true, both elements are read in fixed order without asking for
    // indices.
    if (input.b()) {
      applicationId = input.i(desc, 0)
      channelId = input.i(desc, 1)
      // Int.MAX_VALUE sets every bit, so both constructor checks pass.
      seen = Int.MAX_VALUE
    } else {
      // Reads elements until the decoder reports the end of the structure (-1).
      loop@ while (true) {
        // Any index other than -1, 0 or 1 throws with that index.
        when (val index = input.b(desc)) {
          -1 -> break@loop
          0 -> {
            applicationId = input.i(desc, 0)
            seen = seen or 1
          }
          1 -> {
            channelId = input.i(desc, 1)
            seen = seen or 2
          }
          else -> throw bn(index)
        }
      }
    }
    input.a(desc)
    // Example: input holding only element 0 leaves seen = 1, so the constructor throws for
    // channelId.
    return AppChannelInfo(seen, applicationId, channelId, null)
  }

  override fun a(): Array<Ft<*>> = arrayOf<Ft<*>>(Hv.b, Hv.b)
}
