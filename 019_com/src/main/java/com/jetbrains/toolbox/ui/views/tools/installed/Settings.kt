package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UITab
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

import kotlinx.coroutines.delay

import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

@Composable
fun InstalledToolMeta(viewModel: InstalledToolMetaViewModel) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current

    // A null state leaves nothing to show, so the view navigates back and returns without drawing
    // anything.
    val state = viewModel.state.collectAsState().value
    if (state == null) {
        val navigator = LocalNavigator.current
        navigator.back()
        return
    }

    // This lags behind state.footer so that a removed footer can stay on screen briefly. After the
    // first composition, only the effect below writes it.
    val localFooter = remember { mutableStateOf(state.footer) }

    View(ViewTitle(notr(state.title)), contentPadding = PaddingValues(), bodyContent = {
        val selectedTab = rememberSaveable(state.channelId) { mutableStateOf(0) }
        val tabItems = listOf(
            TabSwitchItemTitleImpl(
                title = i18n.tr("Settings"),
                closable = false,
                contentPadding = PaddingValues(),
                content = { SettingsTabContent(state, viewModel) },
            ),
            TabSwitchItemTitleImpl(
                title = i18n.tr("About"),
                closable = false,
                contentPadding = PaddingValues(),
                content = { AboutTabContent(state, viewModel) },
            )
        )

        val displayFooter = state.displayFooter
        val footer = localFooter.value
        TabSwitch(
            items = tabItems,
            displayFooter = displayFooter,
            footer = if (footer == null) null else { { ToolUpdateFooterContent(footer, statisticsManager, state, viewModel) } },
            selectedTab = selectedTab.value,
            onTabSelected = remember(selectedTab, statisticsManager, state) {
                { i, _ ->
                    selectedTab.value = i
                    statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                        action = UIAction.OPEN
                        generator = UIGenerator.MOUSE
                        // Index 0 is the Settings tab and any other index counts as About, so this
                        // must follow the order of tabItems.
                        tab = if (i == 0) UITab.SETTINGS else UITab.ABOUT
                        tool = state.toolId
                        build = state.build
                    }
                }
            },
            modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
        )
    })

    // This restarts on every footer change, and a change that arrives during the delay cancels it,
    // so the latest footer always wins.
    LaunchedEffect(state.footer) {
        // Only removal is delayed, by 120 ms; a footer that appears or changes is shown at once.
        if (localFooter.value != null && state.footer == null) {
            delay(120) // keep the old footer shown briefly before it is removed
        }

        localFooter.value = state.footer
    }
}
