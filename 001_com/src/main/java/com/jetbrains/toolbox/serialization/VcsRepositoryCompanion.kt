/*
 * Exposes VcsRepository.getDefault() through a singleton object for callers that need a default
 * instance.
 */
package com.jetbrains.toolbox.serialization

object VcsRepositoryCompanion {
  fun createDefault(): VcsRepository = VcsRepository.getDefault()
}
