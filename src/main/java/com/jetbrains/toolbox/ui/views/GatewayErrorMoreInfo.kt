/*
 * Shows a view titled with the provider name in the given background colours. Its content renders
 * the error's message, and restartAction is passed through unchanged.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.ui.components.gateway.ThrowableMessageContent
import com.jetbrains.toolbox.ui.components.layout.views.GatewayView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
@Composable
fun GatewayErrorMoreInfoView(
  devEnvironmentProviderName: String,
  backgroundColors: BackgroundColors,
  error: Throwable,
  restartAction: () -> Unit
) {
  GatewayView(
    viewTitle = ViewTitle(devEnvironmentProviderName.notr()),
    backgroundColors = backgroundColors
  ) {
    ThrowableMessageContent(error, restartAction = restartAction)
  }
}
