/*
 * Supplies dialog colors from composition locals, read only during composition. When Gateway
 * integration is enabled, background and content switch to the Gateway popup palette; otherwise
 * they use the standard dialog background and secondary text color. The border always comes from
 * the Gateway popup border local.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ui.GATEWAY_POPUP_BACKGROUND
import com.jetbrains.toolbox.ui.GATEWAY_POPUP_BORDER_COLOR
import com.jetbrains.toolbox.ui.isGatewayIntegrationEnabled
import org.jetbrains.crystal.DIALOG_BACKGROUND
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR

internal object GatewayAwareDialogColors {

  val background: Color @Composable get() = if (isGatewayIntegrationEnabled()) GATEWAY_POPUP_BACKGROUND.current else DIALOG_BACKGROUND.current
  val content: Color @Composable get() = if (isGatewayIntegrationEnabled()) LocalContentColor.current else SECONDARY_TEXT_COLOR.current
  val border: Color @Composable get() = GATEWAY_POPUP_BORDER_COLOR.current
}
