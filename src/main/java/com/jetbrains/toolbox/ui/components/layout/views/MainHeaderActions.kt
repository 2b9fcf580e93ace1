/*
 * Lays out the header's trailing actions in order: the provider selector, a spacer, the what's-new
 * icon, the main menu and an open-main-window action; the icon and the menu share one
 * SelfUpdateViewModel.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.OpenInMainWindowAction
import com.jetbrains.toolbox.ui.views.WhatsNewIcon
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel

import org.jetbrains.crystal.geometry.unit

@Composable
fun MainHeaderActions(
    providerSelectorViewModel: ProviderSelectorViewModel,
    selfUpdateViewModel: SelfUpdateViewModel,
    i18n: I18n,
    currentScreen: State<Screen>
) {
    ProvidersSelector(providerSelectorViewModel)
    Spacer(Modifier.width(0.75.unit))
    WhatsNewIcon(selfUpdateViewModel)
    MainMenu(selfUpdateViewModel)
    // Reading currentScreen.value here makes this header recompose when the screen changes, so the
    // action gets the screen now shown; its statistics are tagged as coming from the widget
    // window.
    OpenInMainWindowAction(tooltipText = i18n.tr("Open main window"),
        screen = currentScreen.value,
        statisticsSourceWindow = FusEnums.ReportedWindow.WIDGET
    )

}
