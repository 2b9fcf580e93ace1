/*
 * Adapts Compose's UriHandler so opened links go to OSIntegrationManager.openUrl.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.manager.OSIntegrationManager

class UrlHandler(private val osIntegrationManager: OSIntegrationManager) : UriHandler {
  override fun openUri(uri: String) = osIntegrationManager.openUrl(uri)
}
