/*
 * Lays out its body so it fills all available space and is centered both horizontally and
 * vertically.
 */
package com.jetbrains.toolbox.ai.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun FullCenteredElement(body: @Composable () -> Unit) {
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // The Row fills the whole Box, so the Box's TopStart alignment has no visible effect. The
    // centering comes from the Row's arrangement and vertical alignment.
    Row(Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically) {
      body()
    }
  }
}
