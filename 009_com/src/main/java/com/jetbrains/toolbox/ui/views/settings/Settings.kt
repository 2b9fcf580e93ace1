/*
 * Renders the Toolbox App settings screen as a view with a header and a two-tab switch, Settings
 * and About. Settings reads its managers from composition locals and builds remembered state for
 * the highlighted field, the expandable tools and proxy sections, and login cancellation, which it
 * hands to settingsTab. When navigateBackOnLogin is set, a launched effect feeds account auth
 * events into AuthEventCollector. Tab changes write back into the caller's selectedTab and log a
 * usage counter, and leaving the composition resets the caller's highlightedField.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.HighlightedFormField
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator as ViewDelimiter
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparatorDefaultPadding as ViewDelimiterDefaultPadding
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.toFusUIGenerator
import kotlinx.coroutines.launch
import org.jetbrains.crystal.DefaultTabSwitchContentPadding
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.TabSwitch
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

/**
 * Keeps the default separator's top and bottom padding but uses the app horizontal padding on both
 * sides.
 */
@Composable
internal fun AccountDelimiter() = ViewDelimiter(
    PaddingValues(
        APP_HORIZONTAL_PADDING,
        ViewDelimiterDefaultPadding.calculateTopPadding(),
        APP_HORIZONTAL_PADDING,
        ViewDelimiterDefaultPadding.calculateBottomPadding(),
    )
)

@Composable
fun Settings(
    updates: UpdateInfo,
    selectedTab: MutableState<SettingsTabs> = remember { mutableStateOf(SettingsTabs.Settings) },
    highlightedField: MutableState<FormFields> = mutableStateOf(FormFields.None),
    navigateBackOnLogin: Boolean = false,
) {
    val statisticsManager = LocalStatisticsManager.current
    val accountManager = LocalAccountManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // Collected as State and passed on as State, so the settings tab recomposes whenever the
    // enterprise connection flag changes.
    val isConnectedToEnterprise = LocalEnterpriseConfigManager.current.isConnected().collectAsState()

    // Built only from the value highlightedField holds on first composition; later writes to
    // highlightedField do not reach this remembered state.
    val highlightedFormFieldState = remember { mutableStateOf(HighlightedFormField(highlightedField.value)) }
    // A section starts expanded only when the field to highlight lives in it; for example,
    // FormFields.Proxy opens the proxy section and leaves the tools section collapsed.
    val toolsExpandedState = rememberExpandable(expanded = highlightedField.value == FormFields.ShellScripts)
    val proxyExpandedState = rememberExpandable(expanded = highlightedField.value == FormFields.Proxy)

    // Shared between AuthEventCollector and settingsTab.
    val loginCanceledState = remember { mutableStateOf(false) }

    val localScope = rememberCoroutineScope()
    // Restarts when any key changes; when navigateBackOnLogin is false the effect does nothing,
    // otherwise collect suspends until the effect is cancelled.
    LaunchedEffect(navigateBackOnLogin, accountManager, navigator) {
        if (navigateBackOnLogin) {
            accountManager.jba.authEvent.collect(AuthEventCollector(navigator, loginCanceledState))
        }
    }

    val title = ViewTitle(trl("Toolbox App"), trl("Settings"))

    // The selected flag is true only while the About tab is active.
    View(
        title,
        selected = selectedTab.value == SettingsTabs.About,
        header = {
            CompositionLocalProvider(LocalContentColor provides SECONDARY_TEXT_COLOR.current, LocalContentAlpha provides SECONDARY_TEXT_COLOR.current.alpha) {
                settingsHeader(i18n, statisticsManager, navigator)
            }
        },
        contentPadding = PaddingValues(0.unit),
        scrollable = false,
        content = {
            TabSwitch(
                listOf(
                    TabSwitchItemTitleImpl(i18n.tr("Settings")) {
                        settingsTab(
                            highlightedFormFieldState,
                            loginCanceledState,
                            updates,
                            isConnectedToEnterprise,
                            accountManager,
                            statisticsManager,
                            toolsExpandedState,
                            proxyExpandedState
                        )
                    },
                    TabSwitchItemTitleImpl(
                        i18n.tr("About"),
                        padding = PaddingValues(
                            APP_HORIZONTAL_PADDING,
                            DefaultTabSwitchContentPadding.calculateTopPadding(),
                            APP_HORIZONTAL_PADDING,
                            DefaultTabSwitchContentPadding.calculateBottomPadding()
                        )
                    ) {
                        aboutTab(updates, i18n, statisticsManager)
                    },
                ),
                selectedTab.value.ordinal,
                selectedChanged = { newTabIndex: Int, eventGenerator: EventGenerator ->
                    selectedTab.value = SettingsTabs.values()[newTabIndex]
                    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                        action = FusEnums.UIAction.OPEN
                        generator = eventGenerator.toFusUIGenerator()
                        // The tab index maps onto SettingsTabs by enum order, as the line above
                        // does with values()[newTabIndex], so the list order must match the enum
                        // order; index 0 logs SETTINGS and any other index logs ABOUT.
                        tab = if (newTabIndex == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT
                    }

                },
            )
        }
    )

    // Keyed on Unit, so it runs once, and on disposal it clears the caller's highlightedField so a
    // caller that keeps that state does not highlight the same field on the next visit.
    DisposableEffect(Unit) {
        onDispose { highlightedField.value = FormFields.None }
    }
}

/**
 * A forced-expanded section uses plain remember, while a collapsed one uses rememberSaveable so
 * its state can be restored where saved state is kept.
 */
@Composable
private fun rememberExpandable(expanded: Boolean) = if (expanded) {
    remember { mutableStateOf(true) }
} else {
    rememberSaveable { mutableStateOf(false) }
}
