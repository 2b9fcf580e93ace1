/*
 * Demo section that shows the tagged-text sample inside an ErrorMessage container within a row.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.ErrorMessage

/**
 * Section for demo purposes.
 */
@Composable
fun RowScope.KitchenSinkErrorMessageContent() {
  ErrorMessage {
    KitchenSinkTaggedTextContent()
  }
}
