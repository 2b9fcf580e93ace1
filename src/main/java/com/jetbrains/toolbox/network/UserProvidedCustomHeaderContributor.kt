/*
 * Supplies the user-configured API key header, reading its name from the advanced settings and its
 * value from the settings manager on every call.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.SettingsManager

class UserProvidedCustomHeaderContributor(private val settingsManager: SettingsManager): CustomHeaderContributor {
  override val source: CustomHeaderSource = CustomHeaderSource.USER_DEFINED

  override fun customHeaders(): Map<String, String> {
    val headerName = settingsManager.settings.value.advanced.apiKeyHeader
    val headerValue = settingsManager.apiKeyHeaderValue

    // A name without a value, or a value without a name, produces no header at all.
    return if (headerName.isNotEmpty() && headerValue.isNotEmpty()) {
      mapOf(headerName to headerValue)
    } else {
      emptyMap()
    }
  }
}
