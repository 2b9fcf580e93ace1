/*
 * Fixed sizes for the quick chat spotlight popup and the chat dialog window.
 */
package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

internal object AI_CHAT_SIZES {
  val SPOTLIGHT_SIZE = DpSize(width = 500.dp, height = 95.dp)
  val DIALOG_SIZE = DpSize(width = 500.dp, height = 500.dp)
  val DIALOG_MIN_SIZE = DpSize(width = 450.dp, height = 300.dp)
  /**
   * The height is Integer.MAX_VALUE dp, so only the width has a real cap.
   */
  private val DIALOG_MAX_SIZE = DpSize(width = 550.dp, height = Integer.MAX_VALUE.dp)
}
