/*
 * Holds mutable download options: an on/off flag, a string-to-string property map, two build
 * flags, an optional source triple and a CDN flag, defaulting to false, empty or null. The
 * companion's writeSelf writes them as element indices 0 to 5, and DownloadSettingsSerializer
 * calls it between opening and closing the structure output.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import c.b.d.HA
import c.b.d.In

@Gs
data class DownloadSettings(
  var enabled: Boolean = false,
  var properties: Map<String, String> = emptyMap(),
  @Gr("build_for_installed") var buildForInstalled: Boolean = false,
  @Gr("build_for_manually_installed") var buildForManuallyInstalled: Boolean = false,
  var source: StringTriple? = null,
  @Gr("force_use_cdn") var forceUseCdn: Boolean = false
) {

  companion object Companion {

    // Writes only the fields that differ from their defaults, unless the format asks for defaults too.
    @JvmStatic
    fun writeSelf(self: DownloadSettings, output: Hd, serialDesc: GD) {
      if (self.enabled || output.a(serialDesc, 0)) {
        output.a(serialDesc, 0, self.enabled)
      }
      // Comparison is by map equality, so any empty map, whatever its implementation, counts as
      // the default.
      if (self.properties != emptyMap<String, String>() || output.a(serialDesc, 1)) {
        output.a(serialDesc, 1, HA(In.b, In.b), self.properties)
      }
      if (self.buildForInstalled || output.a(serialDesc, 2)) {
        output.a(serialDesc, 2, self.buildForInstalled)
      }
      if (self.buildForManuallyInstalled || output.a(serialDesc, 3)) {
        output.a(serialDesc, 3, self.buildForManuallyInstalled)
      }
      // Index 4 is written through the b call with StringTripleSerializer, the only field whose
      // default is null.
      if (self.source != null || output.a(serialDesc, 4)) {
        output.b(serialDesc, 4, StringTripleSerializer, self.source)
      }
      if (self.forceUseCdn || output.a(serialDesc, 5)) {
        output.a(serialDesc, 5, self.forceUseCdn)
      }
    }
  }
}
