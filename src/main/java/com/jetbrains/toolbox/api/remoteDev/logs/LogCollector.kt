package com.jetbrains.toolbox.api.remoteDev.logs

import java.nio.file.Path

/**
 * Collects the logs of an environment into an archive.
 */
interface LogCollector {
  /**
   * The archive with the logs of the environment [environmentId].
   */
  suspend fun collect(environmentId: String): Path
}
