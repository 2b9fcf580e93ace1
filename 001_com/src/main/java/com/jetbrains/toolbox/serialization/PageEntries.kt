package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Hj

@Gq
public data class PageEntries(public val items: List<PageEntry> = ArrayList<PageEntry>()) {
  public companion object {
    /**
     * Writes the items unless the list is empty and the format does not ask for defaults.
     */
    @JvmStatic
    public fun writeSelf(self: PageEntries, output: Hb, serialDesc: GB) {
      if (self.items != ArrayList<PageEntry>() || output.a(serialDesc, 0)) {
          output.a(serialDesc, 0, Hj(PageEntrySerializer), self.items)
      }
    }
  }
}
