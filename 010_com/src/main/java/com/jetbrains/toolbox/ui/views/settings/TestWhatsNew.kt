/*
 * Shows a settings screen for previewing whats_new HTML: the user pastes text from the clipboard
 * and SimpleHtmlView renders it. The pasted value lives in remembered string state, so each paste
 * triggers recomposition and re-renders the view.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit

@Composable
fun TestWhatsNew() {
    // Starts empty, so nothing is rendered until the first paste; the value survives recomposition
    // but not leaving the composition.
    var whatsNewState by remember { mutableStateOf("") }
    val clipboardManager = LocalClipboardManager.current
    View(title = ViewTitle(title = "Test whats_new.html".notr())) {
        LinkButton("Paste value from clipboard", {

            val clipboardText = clipboardManager.getText()
            // When the clipboard holds no text, getText returns null and this fallback message is
            // rendered in place of HTML.
            whatsNewState = clipboardText?.text ?: "There is no text information on the clipboard"
        })
        Spacer(Modifier.height(1.unit))
        SimpleHtmlView(whatsNewState)

    }

}
