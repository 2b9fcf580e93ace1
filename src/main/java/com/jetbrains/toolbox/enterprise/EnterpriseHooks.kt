/*
 * Serializable enterprise hooks; EMPTY leaves settingsChanged null, meaning no hook is set.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseHooks(
  val settingsChanged: String? = null
) {
  companion object {
    val EMPTY = EnterpriseHooks()
  }
}
