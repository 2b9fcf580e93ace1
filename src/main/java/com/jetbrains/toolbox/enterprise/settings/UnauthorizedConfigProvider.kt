/*
 * Fetches unauthorized-mode settings from the given server URL, or returns null.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.rest.UnauthorizedConfigResponse

interface UnauthorizedConfigProvider {
  suspend fun fetch(url: String): UnauthorizedConfigResponse?
}
