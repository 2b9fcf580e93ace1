/*
 * Renders a translated message in secondary text style, centred in all the space its parent
 * allows.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.SecondaryText

// Centres a secondary message telling the user that the content is unavailable.
@Composable
private fun ContentUnavailable() {
  // fillMaxSize lets Alignment.Center centre the text in the parent, not just within the text's
  // own size.
  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.Center
        ) {
          // The text comes from whatever LocalI18n the enclosing composition provides.
          SecondaryText(LocalI18n.current.tr("Content unavailable. Try to reconnect"))
        }
}
