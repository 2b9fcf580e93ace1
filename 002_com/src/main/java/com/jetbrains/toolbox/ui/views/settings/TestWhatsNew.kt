/*
 * A settings screen for previewing HTML text: pressing the link button copies the clipboard's text
 * into remembered state, and the HTML view below renders whatever that state holds. The state
 * starts as an empty string, so the view shows nothing until the button is first pressed.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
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
  // Remembered state keeps the pasted text across recompositions, and assigning it recomposes this
  // screen so the HTML view shows the new value.
  var whatsNewState by remember { mutableStateOf("") }
  val clipboardManager = LocalClipboardManager.current

  View(viewTitle = ViewTitle(notr("Test whats_new.html"))) {
    LinkButton("Paste value from clipboard") {
      val text = clipboardManager.getText()
      // A missing clipboard text gives null, so a fixed message is rendered as HTML instead.
      whatsNewState = text?.text ?: "There is no text information on the clipboard"
    }

    Spacer(Modifier.height(1.unit))

    SimpleHtmlView(whatsNewState)
  }
}
