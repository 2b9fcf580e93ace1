/*
 * Renders the "What's New" island for an available tool from the view model's state flow, with an
 * optional install footer. The body shows the what's-new content in a scrolling column, or
 * navigates back when that content is null. The footer is mirrored into remembered local state, so
 * when the state drops the footer, the old one stays on screen for a short delay before it is
 * cleared.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.components.WhatsNew
import com.jetbrains.toolbox.ui.components.form.optionalContent
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolInstallFooter
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import kotlinx.coroutines.delay
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun WhatsNew(viewModel: WhatsNewInAvailableToolViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current

    val viewState by viewModel.state.collectAsState()
    val whatsNew = viewState.whatsNew

    // Seeded once from the first state; after that, only the effect at the end of this function
    // updates it, which lets footer removal lag behind the state.
    val localFooter = remember {
        mutableStateOf(viewState.footer)
    }

    IslandView(
        title = ViewTitle(trl("What's New in {{appName}}", "appName" to viewState.toolName)),
        hasFooter = viewState.footer != null,
        footer = optionalContent(localFooter.value) { footer ->
            ToolInstallFooter(
                installButtonViewState = footer,
                onInstall = remember(statisticsManager, viewModel) {
                    { tool, options ->
                        statisticsManager.toolInstallStarted(tool)
                        // The install start is recorded before the install is requested.
                        viewModel.install(tool, options)
                    }
                },
                onDismiss = remember(viewModel) {
                    { tool, options -> viewModel.cancel(tool, options) }
                },
            )
        },
    ) {
        if (whatsNew == null) {
            // Keyed on Unit, so back navigation is launched once while this branch stays composed,
            // not on every recomposition.
            LaunchedEffect(Unit) {
                navigator.back()
            }
        } else {
            ScrollableColumn(paddingValues = PaddingValues(2.5.unit)) {
                WhatsNew(viewState = whatsNew)
            }
        }
    }

    // Restarts on every footer change and cancels any pending delay. For example, a footer
    // changing from a value to null waits 120 ms and then clears, while null to a value applies at
    // once.
    LaunchedEffect(viewState.footer) {
        // Keep the old footer visible briefly before it is removed
        if (localFooter.value != null && viewState.footer == null) {
            delay(120L)
        }
        localFooter.value = viewState.footer
    }
}
