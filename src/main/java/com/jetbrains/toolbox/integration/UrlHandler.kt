package com.jetbrains.toolbox.integration

import java.net.URI

/** Opens links in the user's browser (or whatever the system has for them). */
interface UrlHandler {
  fun openUrl(url: String)

  fun openUri(uri: URI)
}

class UrlHandlerImpl(private val osIntegrationManager: OSIntegrationManager) : UrlHandler {
  override fun openUrl(url: String) {
    osIntegrationManager.openUrl(url)
  }

  override fun openUri(uri: URI) {
    osIntegrationManager.openUrl(uri.toString())
  }
}
