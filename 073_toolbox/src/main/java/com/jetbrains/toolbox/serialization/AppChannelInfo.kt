/*
 * Holds an application id and channel id pair, with equality and hashing over both fields and a
 * writer that AppChannelInfoSerializer calls field by field. The serializer's read path builds
 * instances through the seen-mask constructor, which throws when either field is missing.
 */
package com.jetbrains.toolbox.serialization

import c.b.FA
import c.b.Fz
import c.b.b.FL
import c.b.bm
import c.b.c.Gl
import c.b.d.Ht
import kotlin.jvm.JvmStatic

@FA
class AppChannelInfo(@Fz("application_id") val applicationId: String, @Fz("channel_id") val channelId: String) {

  // Used when decoding; seen1 has bit 0 for applicationId and bit 1 for channelId, both are required.
  constructor(seen1: Int, applicationId: String?, channelId: String?, serializationConstructorMarker: Ht?) : this(
    if ((seen1 and 1) == 0) throw bm(s[5]) else applicationId!!,
    if ((seen1 and 2) == 0) throw bm(s[0]) else channelId!!
  )

  /**
   * True only when both ids are empty; an instance with just one empty id is not empty.
   */
  fun isEmpty(): Boolean {
    return this.applicationId.isEmpty() && this.channelId.isEmpty()
  }

  override fun toString(): String {
    val sb = StringBuilder()
    sb.append(s[1])
    sb.append(applicationId)
    sb.append(s[7])
    sb.append(channelId)
    sb.append("")
    return sb.toString()
  }

  /**
   * Both ids feed the hash with multiplier 31, matching equals, so equal instances hash alike.
   */
  override fun hashCode(): Int {
    var result = applicationId.hashCode()
    result = 31 * result + channelId.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    } else if (other is AppChannelInfo) {
      val other2 = other
      return this.applicationId == other2.applicationId && this.channelId == other2.channelId
    } else {
      return false
    }
  }

  companion object {
    /**
     * Both ids are empty strings, so isEmpty returns true for this shared instance.
     */
    val EMPTY: AppChannelInfo = AppChannelInfo("", "")
    private val s = arrayOf("A0=8\u0001)]q5\\%^06\u0002;S(Bpv3(1XH", "pj}\u007fJQa\u0013\"Wi\ryjYD0;5Z\b@a\u0001:!>\t~dh221\u0016\u0019\u0004]k|\t\u0005}%\u0018\u00025\u0001\u007f:?S\u001fl\\", "D}", "T;", "u.", "8L")

    @JvmStatic
    fun writeSelf(self: AppChannelInfo, output: Gl, serialDesc: FL) {
      // Element indices 0 and 1 must match the order the serializer's descriptor adds elements and
      // the indices its deserialize reads back.
      output.a(serialDesc, 0, self.applicationId)
      output.a(serialDesc, 1, self.channelId)
    }
  }
}
