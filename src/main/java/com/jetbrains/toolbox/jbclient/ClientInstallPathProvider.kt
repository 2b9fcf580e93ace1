package com.jetbrains.toolbox.jbclient

import okio.Path

/**
 * Where JetBrains Client builds are installed.
 */
interface ClientInstallPathProvider {
  val installDirectoryPath: Path
}
