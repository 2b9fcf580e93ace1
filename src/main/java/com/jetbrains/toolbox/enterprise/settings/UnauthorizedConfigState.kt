/*
 * Holds a plain copy of the stored settings; serverUrl is null after a reset.
 */
package com.jetbrains.toolbox.enterprise.settings

data class UnauthorizedConfigState(
  val serverUrl: String?,
  val disableBlockingAuthorization: Boolean
)
