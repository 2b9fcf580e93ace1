package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.platform.UriHandler

// Exposes UriHandler.openUri as a (String) -> Unit callback
internal class EnterpriseUriOpener(private val uriHandler: UriHandler) : (String) -> Unit {
  /**
   * Forwards the string unchanged; anything openUri throws reaches the caller.
   */
  override fun invoke(uri: String) {
    uriHandler.openUri(uri)
  }
}
