package com.jetbrains.toolbox.serialization

import c.b.FA
import c.b.b.FL
import c.b.c.Gl
import c.b.d.Ht
import kotlin.jvm.JvmStatic

@FA
class OptInSettings(val enabled: Boolean = true) {

  // Used when decoding; bit 0 of seen1 is set when "enabled" was read, otherwise the default applies.
  constructor(seen1: Int, enabled: Boolean, serializationConstructorMarker: Ht?) : this(if ((seen1 and 1) != 0) enabled else true)

  override fun toString() = "${s[1]}$enabled"

  override fun hashCode(): Int {
    return if (enabled) 1 else 0
  }

  override fun equals(other: Any?) = this === other || (other is OptInSettings && this.enabled == other.enabled)

  companion object {
    private val s = arrayOf("m;E\">!{JD;0~N^x>l}", "pI_}Rvt\u000em\u0005J(_`g")

    @JvmStatic
    fun writeSelf(self: OptInSettings, output: Gl, serialDesc: FL) {
      // The default value is only written when the format asks for defaults.
      if (!self.enabled || output.a(serialDesc, 0)) {
        output.a(serialDesc, 0, self.enabled)
      }
    }
  }
}
