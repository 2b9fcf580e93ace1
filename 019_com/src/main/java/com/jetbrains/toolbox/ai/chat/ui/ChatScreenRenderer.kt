/*
 * Hooks the chat screen into the rhizome UI render system: any data passed in is ignored and
 * ChatScreen is drawn.
 */
package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule

object ChatScreenRenderer : UiRenderModule {
  @Composable
  override fun render(vararg data: Any?) {
    ChatScreen()
  }
}
