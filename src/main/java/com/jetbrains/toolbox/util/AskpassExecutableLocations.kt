package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.integration.OSIntegrationManager
import okio.Path

/**
 * Where the askpass helper that ships with the program may lie, searched in this order: beside the
 * program's executable, then in its installation directory.
 */
fun getAskpassExecutableLocations(osIntegrationManager: OSIntegrationManager): List<Path> =
  listOfNotNull(osIntegrationManager.applicationExecutable.parent, osIntegrationManager.installationPath).distinct()
