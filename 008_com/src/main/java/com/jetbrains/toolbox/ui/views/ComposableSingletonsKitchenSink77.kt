/*
 * Supplies a composable showing placeholder text that contains one [url] tag. The handler is read
 * from LocalUriHandler during composition, and whatever TaggedText reports for a tag click goes to
 * its openUri.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler

import org.jetbrains.crystal.TaggedText

internal object ComposableSingletonsKitchenSink77 {
  @JvmField
  public var lambda_79: @Composable () -> Unit = {
    val uriHandler: UriHandler
    uriHandler = LocalUriHandler.current
    TaggedText(
      text = """Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua [url]https://en.wikipedia.org/wiki/Lorem_ipsum|Learn more[/url]""",
      onTagClicked = uriHandler::openUri,
    )
  }
}
