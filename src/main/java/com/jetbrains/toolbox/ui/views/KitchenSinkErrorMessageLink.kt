package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.ui.components.LoremIpsumSentences
import org.jetbrains.crystal.TaggedText

internal object KitchenSinkErrorMessageLink {
    @Composable
    fun RowScope.Content() {
        val uriHandler = LocalUriHandler.current
        // The link is written inline as a [url]...[/url] tag that TaggedText reads; first() throws
        // if LoremIpsumSentences is empty.
        val text = "${LoremIpsumSentences.first()} [url]https://en.wikipedia.org/wiki/Lorem_ipsum|Learn more[/url]"
        // Keyed on uriHandler, so the same callback is reused until the handler changes.
        val onLinkClick = remember(uriHandler) { uriHandler::openUri }
        TaggedText(text = text, onLinkClick = onLinkClick)
    }
}
