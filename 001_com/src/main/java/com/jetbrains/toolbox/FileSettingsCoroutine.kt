/*
 * Gets the settings manager from the trust manager and registers an ExecutablePathSetter built
 * around the given file as a settings observer.
 */
package com.jetbrains.toolbox

import java.io.File

internal suspend fun fileSettingsCoroutine(file: File, certificateTrustManager: CertificateTrustManager) {
    val settingsManager = certificateTrustManager.getSettingsManager()

    settingsManager.observeSettings(ExecutablePathSetter(file))
  }
