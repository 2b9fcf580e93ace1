package com.jetbrains.toolbox.enterprise.settings

/**
 * Settings that apply while the user is not authorized.
 * So far there is only one controlled property.
 */
data class UnauthorizedConfig(
  val disableBlockingAuthorization: Boolean = true
)
