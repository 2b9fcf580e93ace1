/*
 * Renders a feed entry's full HTML body, then, when the entry has a link, a top-aligned,
 * start-arranged row below it that holds that link.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feed.WhatsNew
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit

@Composable
fun WhatsNew(
    whatsNew: WhatsNew,
) {
    // A null body still renders the HTML view, just with empty text.
    val html = whatsNew.fullHtml ?: ""

    SimpleHtmlView(html)

    // The link's text and url are passed straight to Link.
    whatsNew.link?.let {
        Row(
            modifier = Modifier.padding(vertical = 1.unit),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Link(
                text = it.text,
                url = it.url
            )
        }
    }
}
