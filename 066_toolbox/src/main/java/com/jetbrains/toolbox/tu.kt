/*
 * Gets the trust manager's settings and passes them a SettingsListener built from the file and
 * name; the receiver is unused.
 */
package com.jetbrains.toolbox

import c.a.Cl

import java.io.File

internal suspend fun Cl.saveSettingsFile(file: File, trust: CertificateTrustManager, name: String) {
  val settings = trust.getSettings()
  SettingsListener(file, name).let {
    settings.update(it)
  }
}
