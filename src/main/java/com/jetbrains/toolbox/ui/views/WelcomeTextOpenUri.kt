/*
 * Turns a UriHandler into a plain function that opens a URI string.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.ui.platform.UriHandler

internal fun welcomeTextOpenUri(uriHandler: UriHandler): (String) -> Unit =
    uriHandler::openUri
