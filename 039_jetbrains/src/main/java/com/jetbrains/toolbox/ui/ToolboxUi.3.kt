package com.jetbrains.toolbox.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import com.jetbrains.toolbox.ui.mainwindow.SidebarModeSpec
import com.jetbrains.toolbox.ui.window.WideModeSidebar
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit

class ToolboxUi(
    private val providerViewManager: ProviderViewManager,
    private val toolboxAppViewManager: ToolboxAppViewManager,
) {
    // Left pane of the split view: the providers list together with the self-update state.
    @Composable
    private fun BoxScope.sidebarPane(
        paddingValues: PaddingValues,
        sidebarMode: MutableState<SidebarMode>,
        animateSidebarWidth: MutableState<Boolean>,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With no keys, remember builds the providers list view once when this pane enters
            // composition and reuses it on every recomposition; it is rebuilt only if the pane
            // leaves and re-enters composition.
            val providersState = remember {
                providerViewManager.providersListView()
            }

            // Same rule as the providers list: one self-update view model each time the pane
            // enters composition.
            val selfUpdate = remember {
                toolboxAppViewManager.selfUpdateViewModel()
            }

            // Reading both .value fields here subscribes this pane to those states, so changing
            // the mode or the animation flag recomposes it with a fresh spec.
            WideModeSidebar(
                providersState,
                selfUpdate,
                SidebarModeSpec(sidebarMode.value, animateSidebarWidth.value),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
            )
        }
    }

    @Composable
    private fun BoxScope.mainPane() {
        MainScreenBody()
    }

    // Provides the navigator and the default indication to the main content.
    @Composable
    private fun mainContentLocals(navigator: Navigator, toggleSidebarStateAnimated: () -> Unit) {
        CompositionLocalProvider(
            LocalNavigator provides navigator,
            LocalIndication provides rememberDefaultIndication(0.5.unit),
        ) {
            // Must stay inside the provider block, because content called outside it would not see
            // this navigator or indication.
            mainContentBody(toggleSidebarStateAnimated)
        }
    }
}
