/*
 * Shows a screen that renders, as simple HTML, text pasted from the system clipboard by a footer
 * button. The button writes into one remembered string state and the scrollable body reads it, so
 * each paste recomposes the body with the new markup. Before any paste, the body renders an empty
 * string.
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
    // Remembered so the pasted text survives recomposition.
    var whatsNewState by remember { mutableStateOf("") }
    val clipboardManager = LocalClipboardManager.current
    IslandView(ViewTitle(notr("Test whats_new.html")),
        footerContent = {
            Button(
                "Paste value from clipboard",
                primary = true,
                onClick = remember(clipboardManager) {
                    {
                        // getText yields null when the clipboard holds no text, so this fixed
                        // message is rendered instead.
                        whatsNewState = clipboardManager.getText()?.text ?: "There is no text information on the clipboard"
                    }
                }
            )
        },
        content = {
            ScrollableColumn(Modifier.fillMaxSize(),
                PaddingValues(2.5.unit, 1.unit),
            ) {
                SimpleHtmlView(whatsNewState)
            }
        }
    )
}
