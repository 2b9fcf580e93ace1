/*
 * Builds the shell's page content in two stages: a suspend step resolves the provider view model,
 * then a composable renders the page.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayUiPage
import kotlinx.coroutines.CoroutineScope

internal fun MainWindowShell.pageContent(currentScreen: Screen, computationScope: CoroutineScope): suspend () -> @Composable () -> Unit =
  {
    with(currentScreen as Screen.GatewayUiPage) {
      val viewModel = providerViewManager.providerView(providerId, this@pageContent.coroutineScope, computationScope = computationScope)
      @Composable {
        GatewayUiPage(pageModel, viewModel)
      }
    }
  }
