/*
 * Draws the chat screen as a UI render module and ignores any data arguments passed in.
 */
package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule

object ChatScreenRenderer : UiRenderModule {
  @Composable
  override fun render(vararg data: Any) {
    ChatScreen()
  }
}
