/*
 * Holds one ConfigEntry, and its static write passes that entry to output.a at index 0 with
 * ConfigEntrySerializer2.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.c.Hb

@Gq
class LicenseHolder(
  private val data: ConfigEntry
) {
  companion object {

    @JvmStatic
    fun write(self: LicenseHolder, output: Hb, serialDesc: GB) {
      output.a(serialDesc, 0, ConfigEntrySerializer2, self.data)
    }
  }
}
