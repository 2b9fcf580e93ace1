/*
 * Builds the settings screen from the state flows of a settings view model and a self-update view
 * model. It shows a titled view with a tab switch between a scrolling list of settings sections
 * and an optional About page. Each section appears only when its state part is present, and some
 * also need their view-model part. When gateway integration is on, the list sits in an island with
 * its own paddings. A field passed in to highlight opens the matching collapsible section on first
 * composition, and the highlight is reset to none when the screen is disposed.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.TabSwitch as GatewayAwareTabSwitch
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.LocalFieldPaddings as GatewayAwareFieldPaddings
import com.jetbrains.toolbox.ui.components.form.HighlightedFormField
import com.jetbrains.toolbox.ui.components.form.formField
import com.jetbrains.toolbox.ui.components.gateway.Island
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator as GatewayAwareViewDelimiter
import com.jetbrains.toolbox.ui.components.layout.ScrollableColumn
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparatorDefaultPadding as ViewDelimiterDefaultPadding
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.settings.components.AccountCard
import com.jetbrains.toolbox.ui.views.settings.components.AdvancedSection
import com.jetbrains.toolbox.ui.views.settings.components.AppCard
import com.jetbrains.toolbox.ui.views.settings.components.AppearanceBehaviorSection
import com.jetbrains.toolbox.ui.views.settings.components.InternalSection
import com.jetbrains.toolbox.ui.views.settings.components.ProxySection
import com.jetbrains.toolbox.ui.views.settings.components.ToolsSection
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import kotlinx.coroutines.flow.collectLatest

import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE

/**
 * The caller owns selectedTab and highlightedField, so tab changes and the reset on disposal are
 * visible outside this function.
 */
@Composable
fun Settings(
    model: SettingsViewModel,
    selfUpdateModel: SelfUpdateViewModel,
    selectedTab: MutableState<SettingsTabs> = remember { mutableStateOf(SettingsTabs.Settings) },
    highlightedField: MutableState<FormFields> = mutableStateOf(FormFields.None),
    navigateBackOnLogin: Boolean = false,
) {
    // Both flows are collected here, so the title, the compact flag and the About content
    // recompose whenever either model emits.
    val settings by model.state.collectAsState()
    val selfUpdates by selfUpdateModel.state.collectAsState()

    val navigator = LocalNavigator.current

    val i18n = LocalI18n.current

    // This is captured once from the field highlighted at first composition, so later writes to
    // highlightedField do not change it.
    val highlightedFormFieldState by remember { mutableStateOf(HighlightedFormField(highlightedField.value)) }
    val isGatewayIntegrationEnabled = LocalGatewayIntegration.current

    // The view is compact only while About is selected. Its own padding and scrolling are off, and
    // the Settings tab brings its own ScrollableColumn.
    View(
        ViewTitle(settings.title, trl("Settings")),
        compact = selectedTab.value == SettingsTabs.About,
        controls = {
            CompositionLocalProvider(
                LocalContentColor provides SECONDARY_TEXT_COLOR.current,
                LocalContentAlpha provides SECONDARY_TEXT_COLOR.current.alpha,
            ) {
                // The secondary text colour and its alpha are provided as content colour and
                // alpha, so the controls pick up the muted look without setting it.
                settingsProviderContent(
                    i18n,
                    model,
                    navigator,
                )
            }
        },
        contentPadding = PaddingValues(0.unit),
        scrollable = false,
    ) {
        val tabContentPadding = if (isGatewayIntegrationEnabled) PaddingValues(top = 1.unit) else PaddingValues(0.unit)

        // listOfNotNull drops the About entry when model.about is null, which leaves a single
        // Settings tab at index 0.
        GatewayAwareTabSwitch(
            listOfNotNull(
                TabSwitchItemTitleImpl(
                    i18n.tr("Settings"),
                    disabled = false,
                    contentPadding = tabContentPadding,
                ) {
                    settingsTabContent(highlightedFormFieldState, model, selfUpdateModel, highlightedField)
                },
                model.about?.let {
                    TabSwitchItemTitleImpl(
                        i18n.tr("About"),
                        disabled = false,
                        contentPadding = tabContentPadding,
                    ) {
                        settingsAboutContent(it, selfUpdates)
                    }
                },
            ),
            selectedTab.value.ordinal,
            { index, generator ->
                selectedTab.value = SettingsTabs.entries[index]
                // selectedTab is set from SettingsTabs.entries[index], so the tab list and the
                // enum must keep the same order. For the usage event, index 0 counts as Settings
                // and any other index as About.
                model.onTabSwitch(
                    if (index == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT,
                    generator.toFusUIGenerator()
                )
            },
            if (isGatewayIntegrationEnabled) {
                // With gateway integration the switch is inset by one unit on start, end and
                // bottom. Otherwise the plain Modifier adds nothing.
                Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
            } else {
                Modifier
            }
        )
    }

    // Drop the highlight once the view leaves the composition
    DisposableEffect(Unit) {
        onDispose {
            highlightedField.value = FormFields.None
        }
    }

    // The effect is keyed on navigateBackOnLogin, so it restarts when the flag changes. When the
    // flag is false it returns at once and collects nothing.
    LaunchedEffect(navigateBackOnLogin) {
        if (!navigateBackOnLogin) {
            return@LaunchedEffect
        }

        // The safe calls skip collection when accounts or its flow is null. collectLatest cancels
        // a login action that is still running when a newer value arrives.
        model.accounts?.loggedInAutomatically?.collectLatest(
            settingsLoginAction(navigator)
        )
    }
}

/**
 * Sections are listed in a fixed order: app card, accounts, appearance, tools, proxy, advanced,
 * internal.
 */
@Composable
private fun AppSettingsList(
    model: SettingsViewModel,
    selfUpdateModel: SelfUpdateViewModel,
    highlightedField: MutableState<FormFields> = mutableStateOf(FormFields.None),
    scrollableColumnPaddings: PaddingValues = PaddingValues(horizontal = 0.unit, vertical = DEFAULT_BLINKER_SIZE)
) {
    val settings: SettingsViewState by model.state.collectAsState()
    val selfUpdates: SelfUpdateViewState by selfUpdateModel.state.collectAsState()
    // Each collapsible section has two flags. The Global flag survives through rememberSaveable.
    // The Local flag starts open when the incoming highlight targets that section; for example,
    // ShellScripts opens Tools. The section is open if either flag is true.
    var toolsExpandedGlobal: Boolean by rememberSaveable { mutableStateOf(false) }
    var toolsExpandedLocal: Boolean by remember { mutableStateOf(highlightedField.value == FormFields.ShellScripts) }
    var proxyExpandedGlobal: Boolean by rememberSaveable { mutableStateOf(false) }
    var proxyExpandedLocal: Boolean by remember { mutableStateOf(highlightedField.value == FormFields.Proxy) }

    ScrollableColumn(
        paddingValues = scrollableColumnPaddings
    ) {
        // The app card and its delimiter appear only when an app version is present. The delimiter
        // uses the default top padding, the app horizontal padding on both sides and no bottom
        // padding.
        settings.appVersion?.run {
            AppCard(this, selfUpdates, appCardAction(model))
            val paddingValues = ViewDelimiterDefaultPadding
            GatewayAwareViewDelimiter(
                PaddingValues(
                    start = APP_HORIZONTAL_PADDING,
                    top = paddingValues.calculateTopPadding(),
                    end = APP_HORIZONTAL_PADDING
                )
            )
        }

        // Accounts need both the model and the state. The enterprise part expands in or shrinks
        // out as accounts.enterprise becomes non-null or null.
        model.accounts?.also { accountsModel ->
            settings.accounts?.also { accounts ->
                FadeInOut(
                    accounts.enterprise != null,
                    enter = defaultVerticalExpandTransition,
                    exit = defaultVerticalShrinkTransition
                ) {
                    accountsFadeContent(accounts, accountsModel)
                }
                // formField tags the card as FormFields.Account so it can be targeted by a
                // highlight.
                AccountCard(accounts.jetBrainsAccount, accountsModel, Modifier.formField(FormFields.Account))
                AccountDelimiter()
            }
        }

        model.appearance?.also { appearanceModel ->
            settings.appearance?.also { appearance ->
                AppearanceBehaviorSection(appearance, appearanceModel, selfUpdates, selfUpdateModel)
            }
        }

        settings.tools?.also {
            ToolsSection(
                it,
                model.tools,
                {
                    // The toggle works on the combined flag: one click sets both flags to the
                    // opposite of the current open state. Opening logs an expand event with the
                    // MOUSE generator. Example: global false and local true means open, so a click
                    // sets both to false and logs nothing.
                    val isSectionExpanded = toolsExpandedGlobal || toolsExpandedLocal
                    if (isSectionExpanded.not()) {
                        model.tools.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                    }

                    toolsExpandedGlobal = !isSectionExpanded
                    toolsExpandedLocal = !isSectionExpanded
                },
                toolsExpandedGlobal || toolsExpandedLocal
            )
        }

        settings.proxy?.also {
            ProxySection(
                it,
                model.proxy,
                {
                    // This is the same combined toggle as for Tools, with the FormFields.Proxy
                    // highlight setting the local flag.
                    val isSectionExpanded = proxyExpandedGlobal || proxyExpandedLocal
                    if (isSectionExpanded.not()) {
                        model.proxy.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                    }

                    proxyExpandedGlobal = !isSectionExpanded
                    proxyExpandedLocal = !isSectionExpanded
                },
                proxyExpandedGlobal || proxyExpandedLocal
            )
        }

        // Advanced and internal have no expand state and appear whenever their state part is
        // non-null.
        settings.advanced?.also { AdvancedSection(it, model.advanced) }
        settings.internal?.also { InternalSection(it, model.internal) }
    }
}

/**
 * With gateway integration on, the list sits in an Island with no padding of its own, and the
 * column gets 1 unit horizontal and 2.5 units vertical padding. With it off, the column keeps its
 * defaults of zero horizontal and DEFAULT_BLINKER_SIZE vertical.
 */
@Composable
internal fun GatewayAwareAppSettingsList(
    model: SettingsViewModel,
    selfUpdateModel: SelfUpdateViewModel,
    highlightedField: MutableState<FormFields> = mutableStateOf(FormFields.None),
) {
    val isGatewayIntegrationEnabled = LocalGatewayIntegration.current
    if (isGatewayIntegrationEnabled) {
        Island(contentPadding = PaddingValues()) {
            AppSettingsList(
                model,
                selfUpdateModel,
                highlightedField,
                scrollableColumnPaddings = PaddingValues(
                    1.unit,
                    2.5.unit
                )
            )
        }
    } else {
        AppSettingsList(model, selfUpdateModel, highlightedField)
    }
}


@Composable
internal fun AccountDelimiter() {
    // Start and end come from the current field paddings, resolved for the layout direction so
    // right-to-left layouts are mirrored. Top and bottom come from the default delimiter padding.
    val viewDelimiterStartPadding = GatewayAwareFieldPaddings.current.calculateStartPadding(LocalLayoutDirection.current)
    val paddingValues = ViewDelimiterDefaultPadding
    val viewDelimiterEndPadding = GatewayAwareFieldPaddings.current.calculateEndPadding(LocalLayoutDirection.current)

    GatewayAwareViewDelimiter(
        paddingValues = PaddingValues(
            top = paddingValues.calculateTopPadding(),
            start = viewDelimiterStartPadding,
            end = viewDelimiterEndPadding,
            bottom = paddingValues.calculateBottomPadding()
        )
    )
}
