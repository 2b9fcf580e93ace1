/*
 * Renders a test screen that shows clipboard text as HTML: a header button reads the system
 * clipboard in a coroutine and stores the text in remembered state, which the section body renders
 * through SimpleHtmlView.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.LocalSystemClipboard
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SimpleHtmlView

class TestWhatsNewView : UiRenderer<Screen.TestWhatsNew> {
  @Composable
  override fun render(data: Screen.TestWhatsNew) = View(data) {
    // Starts empty, so the body shows nothing until the button is pressed.
    val value = remember { mutableStateOf("") }
    val clipboard = LocalSystemClipboard.current
    val scope = rememberCoroutineScope()
    // The click lambda is remembered with scope and clipboard as keys, and a null clipboard text
    // becomes an empty string.
    section.fill(header = {
        Button(
          "Paste value from clipboard",
          primary = true,
          onClick = remember(scope, clipboard) { { scope.launch { value.value = clipboard.getText() ?: "" } } })
      }) { SimpleHtmlView(value.value) }
  }
}
