/*
 * Renders an icon button that toggles the chat history sidebar, wrapped in a tooltip whose text
 * follows the checked state. The caller supplies enabled and checked, so the button holds no state
 * of its own. Clicking runs ChatCommonStateEntity.toggleHistorySidebar through changeDatabase.
 * When checked, the caller's modifier gets the indication's background color, clipped to its
 * corner radius, so the on state stays visible.
 */
package com.jetbrains.toolbox.ai.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.rememberDefaultIndication

@Composable
fun ChatHistorySidebarButton(
  enabled: Boolean = true,
  checked: Boolean = false,
  modifier: Modifier = Modifier
) {
  val i18n = LocalI18n.current
  // A single remembered indication feeds both the checked-state background and the IconButton, so
  // the two share color and corner radius.
  val indication = rememberDefaultIndication()

  // No tooltip while the button is disabled
  val tooltip = when {
    !enabled -> null
    checked -> i18n.tr("Hide chat history")
    else -> i18n.tr("Show chat history")
  }

  TooltipArea(
    tooltip = tooltip
  ) {
    // The checked background is added on top of the caller's modifier, and the plain modifier is
    // passed through when unchecked.
    IconButton(
      icon = GenericImageKeys.panel,
      modifier = if (checked) modifier.background(indication.backgroundColor, RoundedCornerShape(indication.cornerRadius)) else modifier,
      enabled = enabled,
      indication = indication,
      onClick = changeDatabase { ChatCommonStateEntity.toggleHistorySidebar() }
    )
  }
}
