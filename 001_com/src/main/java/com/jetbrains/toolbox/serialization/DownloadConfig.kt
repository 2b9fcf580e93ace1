package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb

@Gq
public data class DownloadConfig(
    @Gp("download_timeout") private var downloadTimeout: Long = 0,
    public var settings: StringPair? = null
) {
  public companion object {
    /**
     * Writes each property unless it still holds its default value and the format does not ask for defaults.
     */
    @JvmStatic
    public fun writeSelf(self: DownloadConfig, output: Hb, serialDesc: GB) {
      if (self.downloadTimeout != 0L || output.a(serialDesc, 0)) {
          output.a(serialDesc, 0, self.downloadTimeout)
      }
      if (self.settings != null || output.a(serialDesc, 1)) {
          output.b(serialDesc, 1, StringPairSerializer, self.settings)
      }
    }
  }
}
