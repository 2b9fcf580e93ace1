package com.jetbrains.toolbox

/**
 * Provides access to remote resources.
 */
interface ExternalResourceLoader {
  /**
   * Called before loading external resources.
   */
  fun startSession()

  /**
   * Called once the external resources have been loaded.
   */
  fun endSession()
  
  /**
   * Loads resource from given [uri]
   * @return raw resource bytes
   */
  suspend fun load(uri: String): ByteArray
}
