/*
 * Wraps a Compose UriHandler as a (String) -> Unit that opens the given URI.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.ui.platform.UriHandler

private class UriHandlerOpenUri(private val uriHandler: UriHandler) : (String) -> Unit {
  override fun invoke(uri: String) {
    uriHandler.openUri((uri))
  }
}
