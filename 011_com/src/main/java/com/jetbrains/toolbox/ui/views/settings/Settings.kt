/*
 * Builds the settings screen: a two-tab view (general settings and an optional About tab) plus the
 * scrollable list of setting sections that the general tab can show. Both composables read their
 * data only from SettingsViewModel and SelfUpdateViewModel state flows and send user actions back
 * to those models. A field to highlight is handed in as a MutableState; AppSettingsList uses it to
 * open the matching section on first composition, and Settings clears it when the screen leaves
 * composition. Each section, card and separator is drawn only when both its model part and its
 * state part are present.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator as ViewDelimiter
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparatorDefaultPadding as ViewDelimiterDefaultPadding
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.settings.components.AccountCard
import com.jetbrains.toolbox.ui.views.settings.components.AdvancedSection
import com.jetbrains.toolbox.ui.views.settings.components.AppCard
import com.jetbrains.toolbox.ui.views.settings.components.AppearanceBehaviorSection
import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseAccountCard
import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseCompanyCard
import com.jetbrains.toolbox.ui.views.settings.components.InternalSection
import com.jetbrains.toolbox.ui.views.settings.components.LanguageRegionSection
import com.jetbrains.toolbox.ui.views.settings.components.LeavingEnterpriseDialog
import com.jetbrains.toolbox.ui.views.settings.components.ProxySection
import com.jetbrains.toolbox.ui.views.settings.components.ToolsSection
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import kotlinx.coroutines.flow.collectLatest

import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.animations.HighlightedElement
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.animations.highlightable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * Top-level settings view; the caller may pass in selectedTab and highlightedField so it can
 * choose the opening tab or field and see tab changes. With navigateBackOnLogin set, the view
 * closes itself after an automatic login.
 */
@Composable
fun Settings(
    model: SettingsViewModel,
    selfUpdateModel: SelfUpdateViewModel,
    selectedTab: MutableState<SettingsTabs> = remember { mutableStateOf(SettingsTabs.Settings) },
    highlightedField: MutableState<HighlightTarget?> = mutableStateOf(null),
    navigateBackOnLogin: Boolean = false,
) {
    // Collected as Compose state so the title and the About tab recompose when either model emits
    // a new state.
    val settings = model.state.collectAsState()
    val selfUpdate = selfUpdateModel.state.collectAsState()
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // Remembered once from the value highlightedField holds at first composition; later writes to
    // highlightedField do not reset it.
    val highlightedFormFieldState = remember { mutableStateOf(HighlightedElement(highlightedField.value)) }
    View(title = ViewTitle(settings.value.title, trl("Settings")), margin = PaddingValues(0.unit)) {
        // The About tab exists only when model.about is non-null. The clicked index is used
        // directly as a SettingsTabs ordinal, so the tab order here must match that enum's
        // declaration order. For analytics, index 0 is reported as SETTINGS and any other index as
        // ABOUT.
        TabSwitch(
            listOfNotNull(
                TabSwitchItemTitleImpl(i18n.tr("Settings"), closeable = false, padding = PaddingValues()) { GeneralSettingsTab(highlightedFormFieldState, model, selfUpdateModel, highlightedField) },
                model.about?.let { TabSwitchItemTitleImpl(i18n.tr("About"), closeable = false, padding = PaddingValues()) { AboutSettingsTab(it, selfUpdate.value) } }
            ),
            selectedTabIndex = selectedTab.value.ordinal,
            onTabClick = { index, generator ->
                selectedTab.value = SettingsTabs.entries[index]
                model.onTabSwitch(if (index == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT, generator.toFusUIGenerator())
            },
            modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit),
        )
    }

    // Clears the requested highlight when the view leaves composition, so the next visit does not
    // highlight the same field again.
    DisposableEffect(Unit) {
        onDispose { highlightedField.value = null }
    }

    // Keyed on navigateBackOnLogin, so the effect restarts if the flag changes. When the flag is
    // false, or the model has no accounts part, nothing is collected. Otherwise each emission of
    // loggedInAutomatically navigates back.
    LaunchedEffect(navigateBackOnLogin) {
        if (!navigateBackOnLogin) return@LaunchedEffect

        model.accounts?.loggedInAutomatically?.collectLatest { navigator.navigateBack() }
    }
}

/**
 * Renders the scrollable settings sections. Both models are nullable, and when either one is null
 * only an empty ScrollableColumn is drawn.
 */
@Composable
fun AppSettingsList(
    model: SettingsViewModel?,
    selfUpdateModel: SelfUpdateViewModel?,
    highlightedField: MutableState<HighlightTarget?> = mutableStateOf(null),
    appCardPadding: PaddingValues = PaddingValues(),
    scrollableColumnPadding: PaddingValues = PaddingValues(1.unit, 2.5.unit),
) {
    // Section expansion state is held here, outside the conditional blocks below.
    var toolsExpandedGlobal by rememberSaveable { mutableStateOf(false) }
    // Each collapsible section keeps two flags. The global flag is saveable, so it survives state
    // restoration. The local flag starts true only when this section's field is the highlight
    // target. The section counts as expanded if either flag is true.
    var toolsExpandedLocal by remember { mutableStateOf(highlightedField.value == FormFields.ShellScripts) }

    var proxyExpandedGlobal by rememberSaveable { mutableStateOf(false) }
    var proxyExpandedLocal by remember { mutableStateOf(highlightedField.value == FormFields.Proxy) }

    ScrollableColumn(
        padding = scrollableColumnPadding,
    ) {
        // App card and account cards; this block is the top part of the list.
        if (model != null && selfUpdateModel != null) {
            val dir = LocalLayoutDirection.current

            val settingsState by model.state.collectAsState()
            val selfUpdateState by selfUpdateModel.state.collectAsState()

            settingsState.appVersion?.let {
                AppCard(
                    appVersion = it,
                    selfUpdateState = selfUpdateState,
                    padding = appCardPadding,
                    appCardAction = model::appCardAction,
                )
                // The separator takes its start and end from appCardPadding so it lines up with
                // the app card above it. It has no bottom padding.
                ViewDelimiter(
                    padding = PaddingValues(
                        start = appCardPadding.calculateStartPadding(dir),
                        top = ViewDelimiterDefaultPadding.calculateTopPadding(),
                        end = appCardPadding.calculateEndPadding(dir),
                    )
                )
            }

            // Account cards need both the accounts model part and the accounts state. The
            // enterprise card fades and expands in or out as settingsState.accounts.enterprise
            // turns non-null or null.
            model.accounts?.let { accounts ->
                settingsState.accounts?.let { accountsSettings ->
                    FadeInOut(
                        visible = accountsSettings.enterprise != null,
                        enter = defaultVerticalExpandTransition,
                        exit = defaultVerticalShrinkTransition,
                    ) {
                        // enterprise is read again inside the animated content to get a non-null
                        // value to pass to the cards.
                        accountsSettings.enterprise?.let { enterpriseState ->
                            Column {
                                // The dialog flag is saved with the enterprise column, and both
                                // cards' leave actions set it to true.
                                var showLeaveDialog by rememberSaveable { mutableStateOf(false) }
                                if (enterpriseState.account != null) {
                                    EnterpriseAccountCard(enterpriseState) { showLeaveDialog = true }
                                } else {
                                    EnterpriseCompanyCard(enterpriseState) { showLeaveDialog = true }
                                }
                                if (showLeaveDialog) {
                                    // Confirming calls accounts.leaveEnterprise, and dismissing
                                    // only hides the dialog.
                                    LeavingEnterpriseDialog(accounts::leaveEnterprise) { showLeaveDialog = false }
                                }

                                AccountDelimiter()
                            }
                        }
                    }

                    // Tagged with FormFields.Account so a highlight request for that field can
                    // target this card.
                    AccountCard(accountsSettings.jetBrainsAccount, accounts, Modifier.highlightable(FormFields.Account))

                    AccountDelimiter()
                }
            }
        }

        // Preference sections, drawn below the account block under the same null checks.
        if (model != null && selfUpdateModel != null) {
            val settingsState by model.state.collectAsState()
            val selfUpdateState by selfUpdateModel.state.collectAsState()

            val appearance = model.appearance
            val appearanceState = settingsState.appearance
            // Both the language and the appearance sections need the appearance model part and its
            // state. If either is missing, both sections are skipped.
            if (appearance != null && appearanceState != null) {
                LanguageRegionSection(appearanceState, appearance)
                AppearanceBehaviorSection(appearanceState, appearance, selfUpdateState, selfUpdateModel)
            }

            if (settingsState.tools != null) {
                val toolsSection = model.tools

                val toolsExpanded = toolsExpandedGlobal || toolsExpandedLocal
                // settingsState is a delegated property, so Kotlin cannot smart-cast
                // settingsState.tools after the null check; !! restates the check above.
                ToolsSection(settingsState.tools!!, toolsSection, {
                    // Worked toggle example: the section was opened by a highlight, so local is
                    // true and global is false. A click sees it as expanded, sends no event and
                    // sets both flags false, which collapses it. The next click sees it as
                    // collapsed, reports onSectionExpand(MOUSE) and sets both flags true. Setting
                    // both flags is what lets a highlight-opened section close.
                    val isSectionExpanded = toolsExpandedGlobal || toolsExpandedLocal
                    if (!isSectionExpanded) {
                        model.tools.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                    }

                    toolsExpandedGlobal = !isSectionExpanded
                    toolsExpandedLocal = !isSectionExpanded
                }, toolsExpanded)
            }

            if (settingsState.proxy != null) {
                val proxySection = model.proxy

                val proxyExpanded = proxyExpandedGlobal || proxyExpandedLocal
                // Same two-flag toggle as the tools section. An expand event is reported only when
                // the section goes from collapsed to expanded.
                ProxySection(settingsState.proxy!!, proxySection, {
                    val isSectionExpanded = proxyExpandedGlobal || proxyExpandedLocal
                    if (!isSectionExpanded) {
                        model.proxy.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                    }

                    proxyExpandedGlobal = !isSectionExpanded
                    proxyExpandedLocal = !isSectionExpanded
                }, proxyExpanded)
            }

            // Advanced and internal sections have no expansion state and appear whenever their
            // state is non-null.
            if (settingsState.advanced != null) {
                AdvancedSection(settingsState.advanced!!, model.advanced)
            }

            if (settingsState.internal != null) {
                InternalSection(settingsState.internal!!, model.internal)
            }
        }
    }
}

/**
 * Separator between account cards. It uses the form-field start and end padding so it aligns with
 * the fields, and takes its top and bottom padding from the default separator padding.
 */
@Composable
private fun AccountDelimiter() {
    ViewDelimiter(
        padding = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(LocalLayoutDirection.current),
            top = ViewDelimiterDefaultPadding.calculateTopPadding(),
            end = DefaultFieldPaddings.calculateEndPadding(LocalLayoutDirection.current),
            bottom = ViewDelimiterDefaultPadding.calculateBottomPadding(),
        )
    )
}
