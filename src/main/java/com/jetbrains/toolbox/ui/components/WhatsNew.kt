/*
 * Renders a WhatsNew model in a column with one unit of spacing: the full HTML notes when present,
 * then the release-notes link if one exists. Without HTML, the link is placed in a translated
 * sentence, and clicks open it through the platform URI handler. Otherwise a standalone Link shows
 * the link's own text. A distinct test tag marks each variant.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.ui.LocalI18n

import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
fun WhatsNew(
    whatsNew: WhatsNew,
    modifier: Modifier = Modifier
) {
    SpacedColumn(
        spacing = 1.unit,
        modifier = modifier
    ) {
        // Copied into a local so that the null check smart-casts it for SimpleHtmlView.
        val html = whatsNew.fullHtml
        if (html != null) {
            SimpleHtmlView(
                html = html,
                modifier = Modifier.testTag("whatsNew.fullHtml")
            )
        }

        val link = whatsNew.link
        if (link != null) {

            // Without full notes, point to the release notes in a short sentence
            if (whatsNew.fullHtml == null) {
                // The {{address}} placeholder is filled with link.url, and the [url] tag turns
                // "here" into the clickable part passed to openUri.
                TaggedText(
                    LocalI18n.current.tr(
                        "The complete release notes are available [url]{{address}}|here[/url]",
                        "address" to link.url
                    ),
                    modifier = Modifier.testTag("whatsNew.shortNotice"),
                    onLinkClick = LocalUriHandler.current::openUri
                )
            } else {
                Link(
                    link.text,
                    modifier = Modifier.testTag("whatsNew.releaseNotesLink"),
                    link.url
                )
            }
        }
    }
}
