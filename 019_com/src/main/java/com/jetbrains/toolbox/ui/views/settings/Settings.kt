/*
 * Builds the settings screen. Settings collects state from the settings and self-update view
 * models and shows a tab switch with a settings tab, plus an about tab only when model.about is
 * non-null. The selected tab lives in a MutableState that the caller may supply; a tab index maps
 * to a SettingsTabs entry and is reported to the model as a usage event. AppSettingsList draws the
 * settings form in a scrollable column, and a pending highlight request picks which collapsible
 * sections start expanded.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.decorations.HighlightState
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * The default selectedTab is held with remember, not rememberSaveable, so it resets whenever this
 * composable leaves the composition. A caller that needs the tab to persist passes in its own
 * state.
 */
@Composable
fun Settings(
    model: SettingsViewModel,
    selfUpdateModel: SelfUpdateViewModel,
    selectedTab: MutableState<SettingsTabs> = remember { mutableStateOf(SettingsTabs.Settings) },
    navigateBackOnLogin: Boolean = false,
) {
    // collectAsState recomposes the screen on each new state that either view model emits.
    val settings by model.state.collectAsState()
    val selfUpdates by selfUpdateModel.state.collectAsState()
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    View(
        ViewTitle(
            settings.title,
            windowTitle = trl("Settings"),
        ),
        contentPaddings = PaddingValues(0.unit)
    ) {
        // The tab list must stay in the same order as SettingsTabs. The selected index is read
        // from the enum ordinal, and onSelected indexes SettingsTabs.entries with the tab
        // position.
        TabSwitch(
            listOfNotNull(
                TabSwitchItemTitleImpl(
                    i18n.tr("Settings"),
                    isClosable = false,
                    contentPaddings = PaddingValues(),
                ) { AppSettingsList(null, model, selfUpdateModel) },
                model.about?.let {
                    // This tab exists only when model.about is non-null. Otherwise the let yields
                    // null, listOfNotNull drops it and only index 0 can be selected.
                    TabSwitchItemTitleImpl(
                        i18n.tr("About"),
                        isClosable = false,
                        contentPaddings = PaddingValues(),
                    ) {
                        About(
                            model = it,
                            version = selfUpdates.appVersion,
                            modifier = Modifier.fillMaxHeight(),
                        )
                    }
                }
            ),
            selectedTab = selectedTab.value.ordinal,
            modifier = Modifier.padding(bottom = 1.unit, start = 1.unit, end = 1.unit),
            onSelected = { newTabIndex, eventGenerator ->
                selectedTab.value = SettingsTabs.entries[newTabIndex]
                val tab = when (newTabIndex) {
                    // Index 0 is reported as SETTINGS. Any other index, such as 1, is reported as
                    // ABOUT.
                    0 -> FusEnums.UITab.SETTINGS
                    else -> FusEnums.UITab.ABOUT
                }

                model.onTabSwitch(tab, eventGenerator.toFusUIGenerator())
            }
        )
    }

    // The effect restarts when navigateBackOnLogin changes. collectLatest keeps it suspended for
    // the effect's lifetime, and every emission of loggedInAutomatically navigates back. If
    // accounts is null, nothing is collected.
    LaunchedEffect(navigateBackOnLogin) {
        if (navigateBackOnLogin) {
            model.accounts?.loggedInAutomatically?.collectLatest { navigator.navigateBackOnLogin() }
        }
    }
}

/**
 * Every view model is nullable and passed straight to appSettingsContent. Settings passes null for
 * the dev environment model.
 */
@Composable
internal fun AppSettingsList(
    devEnvironmentViewModel: DevEnvironmentViewModel?,
    model: SettingsViewModel?,
    selfUpdateModel: SelfUpdateViewModel?,
    scrollableColumnPadding: PaddingValues = PaddingValues(1.unit, 2.5.unit),
) {
    val highlightController = LocalHighlightController.current
    val highlightControllerState by highlightController.state.collectAsState()

    // A pending, unclaimed highlight request decides which sections start expanded
    val target: FormFields? = (highlightControllerState as? HighlightState.Pending)?.let { pendingState ->
        if (pendingState.claimed) null else pendingState.event.id as? FormFields
    }

    // Each section has two flags. The saveable global flag holds the user's choice, and the local
    // flag starts true only when the highlight target at first composition points at that section.
    // A section shows expanded if either flag is true. Each change handler writes both flags, so a
    // collapse always closes the section. For example, with target Proxy the local flag is true
    // and the global flag is false, so the section is expanded; collapsing sets both to false.
    var toolsExpandedGlobalState by rememberSaveable {  mutableStateOf(false) }
    var toolsExpandedLocalState by remember { mutableStateOf(target == FormFields.ShellScripts) }
    var proxyExpandedGlobalState by rememberSaveable {  mutableStateOf(false) }
    var proxyExpandedLocalState by remember { mutableStateOf(target == FormFields.Proxy) }
    var internalExpandedGlobalState by rememberSaveable {  mutableStateOf(false) }
    var internalExpandedLocalState by remember { mutableStateOf(target == FormFields.Troubleshooting) }

    // The default padding is 1 unit horizontally and 2.5 units vertically.
    ScrollableColumn(contentPadding = scrollableColumnPadding) {
        VerticalZebra(
            gap = 1.5.unit
        ) {
            appSettingsContent(
                model,
                selfUpdateModel,
                devEnvironmentViewModel,
                toolsExpanded = toolsExpandedGlobalState || toolsExpandedLocalState,
                onToolsExpandedChange = {
                    toolsExpandedGlobalState = it
                    toolsExpandedLocalState = it
                },
                proxyExpanded = proxyExpandedGlobalState || proxyExpandedLocalState,
                onProxyExpandedChange = {
                    proxyExpandedGlobalState = it
                    proxyExpandedLocalState = it
                },
                internalExpanded = internalExpandedGlobalState || internalExpandedLocalState,
                onInternalExpandedChange = {
                    internalExpandedGlobalState = it
                    internalExpandedLocalState = it
                },
            )
        }
    }
}

/**
 * Marked non-restartable, so it recomposes only as part of its caller.
 */
@Composable
@NonRestartableComposable
private fun AccountSeparator() {
    // Start and end insets are resolved for the current layout direction, so they swap sides in
    // right-to-left layouts. Only horizontal padding is applied.
    ViewSeparator(PaddingValues(start = DefaultFieldPaddings.calculateStartPadding(LocalLayoutDirection.current), end = DefaultFieldPaddings.calculateEndPadding(LocalLayoutDirection.current)))
}
