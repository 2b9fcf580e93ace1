/*
 * Shows a line of tagged text and, once a URL in it is clicked, a note below it naming what was
 * clicked. The onUrlClick callback writes the clicked value into remembered state, and that change
 * recomposes the column so that the conditional note appears.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit

object KitchenSinkContent18 {
    @Composable fun RowScope.invoke() {
        val taggedText = "TAGGED TEXT: Regular Text 1 [b]Bold Text[/b] Regular Text 2 [pre]Preformatted Text[/pre] Regular Text 3 [url]https://example.org|Link 1[/url] Regular Text 4 [url]https://example.com|Link 2[/url] Regular Text 5 [icon]question-mark[/icon] Regular Text 6 [link]LInk Button 1[/link]"
        // Starts empty so that no note shows before a click, and remember keeps the value across
        // recompositions.
        var content by remember { mutableStateOf("") }
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TaggedText(taggedString = taggedText,
                onUrlClick = {
                    content = it
                },
                metadataRender = mapOf("question-mark" to lambda_24)
            )
            // An empty value means nothing has been clicked yet, so the spacer and the note are
            // skipped.
            if (content.isNotEmpty()) {
                Spacer(Modifier.height(1.unit))
                Text("$content was clicked")
            }
        }
    }
}
