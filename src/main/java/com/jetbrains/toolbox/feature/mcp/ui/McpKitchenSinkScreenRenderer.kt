/*
 * Provides a private collapsible section for the MCP kitchen sink screen: a remembered boolean
 * flag, toggled by clicks on the header row, decides whether the content lambda is composed.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit

// A header that, when clicked, shows or hides a block of extra content beneath it.
@Composable
private fun Expandable(
  modifier: Modifier = Modifier,
  header: @Composable () -> Unit,
  content: @Composable () -> Unit,
) {
  Column(modifier) {
    // Starts collapsed; the flag is kept per call site across recompositions but resets if this
    // composable leaves composition.
    var isExpanded by remember { mutableStateOf(false) }
    // The full-width row, not only the padded header box, is the click target.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .cursor(PointerIcon.Hand).clickable {
          isExpanded = !isExpanded
        }
    ) {
      Box(Modifier.padding(horizontal = 1.unit, vertical = 1.unit)) { header() }
    }
    // While collapsed, content is not composed at all, so any state it remembers is dropped and
    // rebuilt when it is reopened.
    if (isExpanded) {
      content()
    }
  }
}
