/*
 * Renders a feed entry's HTML body and, when the entry carries a link, a padded link row below it.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feed.WhatsNew
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit

@Composable
fun WhatsNew(whatsNew: WhatsNew, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        // A null fullHtml still renders the view, with an empty string.
        SimpleHtmlView(whatsNew.fullHtml ?: "")
        // With no link, the Column holds only the HTML view.
        whatsNew.link?.let {
            Row(modifier = Modifier.padding(vertical = 1.unit)) {
                Link(it.text, url = it.url)
            }
        }
    }
}
