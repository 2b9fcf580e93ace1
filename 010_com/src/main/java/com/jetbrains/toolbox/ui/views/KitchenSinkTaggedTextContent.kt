/*
 * Demo section that renders the first lorem ipsum sentence followed by a tagged link.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.ui.components.LoremIpsumSentences
import org.jetbrains.crystal.TaggedText

/**
 * Section for demo purposes.
 */
@Composable
fun KitchenSinkTaggedTextContent() {
  val uriHandler = LocalUriHandler.current
  // A url tag is appended to the sentence, and onUrlClicked passes each link click to the current
  // URI handler's openUri.
  TaggedText(
    taggedText = LoremIpsumSentences.first() + " [url]https://en.wikipedia.org/wiki/Lorem_ipsum|Learn more[/url]",
    onUrlClicked = uriHandler::openUri,
  )
}
