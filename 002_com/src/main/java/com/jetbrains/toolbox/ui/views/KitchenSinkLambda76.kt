/*
 * Shows a sample sentence with an appended link tag and sends clicked links to the platform URI
 * handler.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.ui.components.LoremIpsumSentences
import org.jetbrains.crystal.TaggedText

@Composable
fun KitchenSinkLambda76() {
    // This is a CompositionLocal lookup, so it must run during composition.
    val uriHandler = LocalUriHandler.current
    TaggedText(
        LoremIpsumSentences.first() + " [url]${"https://en.wikipedia.org/wiki/Lorem_ipsum|Learn more"}[/url]",
        onUriClick = uriHandler::openUri
    )
}
