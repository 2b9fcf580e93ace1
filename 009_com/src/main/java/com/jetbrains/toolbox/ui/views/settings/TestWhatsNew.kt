/*
 * A settings view for previewing HTML. A link button copies text from the system clipboard into
 * remembered state, and SimpleHtmlView renders that state below a one-unit spacer. Each paste
 * replaces the previous source completely.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager

import com.jetbrains.toolbox.common.i18n.notr
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle

import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit

@Composable
internal fun TestWhatsNew() {

  // This starts as an empty string, so the preview shows nothing until the first paste, and
  // remember keeps the pasted text across recompositions.
  var htmlSource by remember { mutableStateOf("") }
  val clipboardManager = LocalClipboardManager.current

  View(ViewTitle(notr("Test whats_new.html"))) {
    LinkButton("Paste value from clipboard") {
      val clipboard = clipboardManager.getText()?.text
      // When the clipboard holds no text, the fallback message becomes the HTML source itself and
      // is rendered in the preview.
      htmlSource = clipboard ?: "There is no text information on the clipboard"
    }

    Spacer(Modifier.height(1.unit))
    SimpleHtmlView(htmlSource)
  }
}
