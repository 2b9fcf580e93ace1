package com.jetbrains.toolbox.tools.model

import okio.Path

/**
 * Installs Tools, using "external" means.
 */
interface ExternalInstaller {
  /**
   * Can this installer install the provided build?
   */
  fun supports(build: ToolBuild): Boolean

  /**
   * Whether this installer supports in place update (when the installation location is not empty)
   */
  val supportsInPlaceUpdate: Boolean

  /**
   * Install [source] into [target].
   */
  suspend fun install(source: Path, target: Path)
}
