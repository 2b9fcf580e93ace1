package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.ProviderStaticData
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findProvider
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentLoadingPage
import com.jetbrains.toolbox.ui.views.tools.available.Overview
import com.jetbrains.toolbox.ui.views.tools.installed.InstalledToolMeta
import com.jetbrains.toolbox.ui.views.tools.installed.OtherVersions
import com.jetbrains.toolbox.ui.views.tools.installed.WhatsNew
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolUiState
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.hotkeys.KeyEventHandler
import org.jetbrains.crystal.hotkeys.Shortcut

@Suppress("MemberVisibilityCanBePrivate")
class ToolboxUi(
    private val environmentManager: DevEnvironmentManager,
    internal val providerViewManager: ProviderViewManager,
    private val toolViewManager: ToolViewManager,
) {

    @Composable
    private fun mainContentUpdate(initialScreen: Screen) {
        MainContent(initialScreen)
    }

    private fun addShortcut(
        keyEventHandler: KeyEventHandler,
        hotkey: Hotkey,
        onPreviewEvent: Boolean = false,
        action: () -> Boolean,
    ) {
        keyEventHandler.addShortcut(Shortcut(hotkey, onPreviewEvent, action))
    }

    @Composable
    private fun registerActionsUpdate(partialInternalSettings: PartialInternalSettings) {
        RegisterActions(partialInternalSettings)
    }

    /**
     * Returns null for every screen other than RemoteEnvironmentScreen.
     */
    private fun screenDevEnvironmentId(it: Screen) = (it as? Screen.RemoteEnvironmentScreen)?.devEnvironmentId

    private fun navigateToTab(navigator: Navigator, tab: Tab) = navigator.changeTab(tab)

    @Composable
    private fun installedToolMetaContent(it: InstalledToolMetaViewModel) = InstalledToolMeta(it)

    @Composable
    private fun availableOverviewContent(it: AvailableToolMetaViewModel, currentScreen: Screen) =
        Overview(it, (currentScreen as Screen.NewAvailableTool).observableSelectedTab)

    @Composable
    private fun otherVersionsContent(it: ToolVersionsViewModel) = OtherVersions(it)

    @Composable
    private fun whatsNewInstalledContent(it: WhatsNewInInstalledToolViewModel) = WhatsNew(it)

    /**
     * Returns the current snapshot of the state, read at call time.
     */
    private fun whatsNewState(viewState: State<WhatsNewInAvailableToolUiState>) = viewState.value

    @Composable
    private fun whatsNewAvailableContent(it: WhatsNewInAvailableToolViewModel) =
        com.jetbrains.toolbox.ui.views.tools.available.WhatsNew(it)

    @Composable
    private fun providerLoadingContent(providerStaticData: ProviderStaticData) {
        GatewayEnvironmentLoadingPage(providerStaticData.name, providerStaticData.backgroundColors)
    }

    @Composable
    private fun environmentLoadingContent(
        id: DevEnvironmentId,
        navigator: Navigator,
        computationScope: CoroutineScope,
        manager: EnvironmentViewManager,
        currentScreen: Screen,
    ) {
        val provider = environmentManager.findProvider(id.providerId)
        val providerStaticData = providerViewManager.providerStaticData(id.providerId)
        // Both the provider and its static data must be found before the loading page is shown. If
        // either lookup returns null, the navigator goes back instead of rendering anything.
        if (provider != null && providerStaticData != null) {
            WithLoadingScreen({
                providerLoadingContent(providerStaticData = providerStaticData)
            }, remember(this, computationScope, id, manager, currentScreen, provider, navigator) {
                loadingAction(provider, id, navigator, computationScope, manager, currentScreen)
            })
        } else {
            // provider or its static data is unavailable, go back
            navigator.back()
        }
    }

    @Composable
    private fun installedToolsFlow(
        currentScreen: Screen,
        computationScope: CoroutineScope,
        unused: DevEnvironmentId,
        manager: EnvironmentViewManager,
    ) = remember {
        manager.getInstalledToolsMetaView(
            (currentScreen as Screen.InstalledToolMeta).data,
            computationScope
        )
    }

    @Composable
    private fun installedToolMetaFlow(currentScreen: Screen) = remember {
        SingleStateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>>(
            EnvironmentViewManager.ModelState.Success(
                toolViewManager.installedToolMeta(
                    (currentScreen as Screen.InstalledToolMeta).data.channelId
                )
            )
        )
    }

}
