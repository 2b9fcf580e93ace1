package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.ApplicationStartType

/**
 * Responsible for detecting the installation type.
 */
interface InstallationTypeTracker {
  /**
   * Probe in different places to find out what is the installation type
   */
  fun detectInstallationType(): ApplicationStartType

  /**
   * Write a marker file for future runs
   */
  fun writeInstallationType(type: ApplicationStartType)
}
