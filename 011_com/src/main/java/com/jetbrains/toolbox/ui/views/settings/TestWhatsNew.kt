/*
 * Lets a tester paste HTML from the clipboard and preview it rendered inside a scrollable island
 * view, with the pasted text held in Compose state so each paste redraws the body.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager

import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun TestWhatsNew() {
    // Kept in remembered state so each assignment from the button triggers recomposition; it
    // starts as an empty string until the first paste.
    var whatsNewState by remember { mutableStateOf("") }
    val clipboardManager = LocalClipboardManager.current

    // When the clipboard holds no text, the button stores a fixed message instead, so the previous
    // preview is replaced rather than kept.
    IslandView (title = ViewTitle(notr("Test whats_new.html")), headerContent = {
        Button(
            text = "Paste value from clipboard",
            primary = true,
            onClick = {
                val clip = clipboardManager.getText()
                val clipboardText = clip?.text ?: "There is no text information on the clipboard"

                whatsNewState = clipboardText
            }
        )
    }, body = {
        ScrollableColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(2.5.unit, 1.unit)) {
            // Reads whatsNewState on each recomposition, so the rendered HTML always follows the
            // latest paste.
            SimpleHtmlView(whatsNewState)
        }
    })
}
