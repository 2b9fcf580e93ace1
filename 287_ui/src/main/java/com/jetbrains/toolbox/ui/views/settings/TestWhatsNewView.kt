/*
 * Renders a test screen whose button reads plain text from the system clipboard in a coroutine and
 * stores it in remembered state, which the section body renders with SimpleHtmlView.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import com.jetbrains.toolbox.desktop.clipboard.AttachmentTypes
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.LocalSystemClipboard
import com.jetbrains.toolbox.ui.navigation.Screen

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SimpleHtmlView

class TestWhatsNewView : UiRenderer<Screen.TestWhatsNew> {
    @Composable
    override fun render(data: Screen.TestWhatsNew) {
        View(data) {
            // Starts empty, so SimpleHtmlView gets an empty string until the first paste.
            var whatsNewState by remember { mutableStateOf("") }
            val clipboard = LocalSystemClipboard.current
            // This scope is tied to the composition, so a pending paste is cancelled when the view
            // leaves it.
            val scope = rememberCoroutineScope()
            section.fill(
                text = {
                    Button(
                        text = "Paste value from clipboard",
                        enabled = true,
                        onClick = {
                            scope.launch {
                                // A null clipboard content or missing plain-text data both fall
                                // back to the fixed message.
                                whatsNewState = clipboard.getContent()
                                    ?.getData(AttachmentTypes.Text.PLAIN) ?: "There is no text information on the clipboard"
                            }
                        },
                    )
                },
            ) {
                // Reading whatsNewState here makes this recompose after each paste.
                SimpleHtmlView(whatsNewState)
            }
        }
    }
}
