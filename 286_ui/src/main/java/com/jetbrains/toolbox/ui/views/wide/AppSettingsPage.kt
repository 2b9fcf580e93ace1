/*
 * Renders the settings screen as a scrollable page with a sticky tabbed header and draws one tab's
 * content below it. The page builds the tab list from the view models that exist and checks the
 * requested tab against that list. It then draws the general, account, help or internal content
 * for the chosen tab. Tabs are identified by string ids, and private extension functions map those
 * ids to the navigation enum, the analytics tab enum and the title. Switching tabs replaces the
 * current screen instead of pushing a new one. A highlight request carried by the screen is passed
 * once to the highlight controller, and the general tab reads the pending highlight to open the
 * proxy or advanced section.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.troubleshooting.UploadFileService
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalToolboxAppViewManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageSection
import com.jetbrains.toolbox.ui.page.components.TabModel
import com.jetbrains.toolbox.ui.page.components.TabbedPageHeader
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec
import com.jetbrains.toolbox.ui.views.settings.AboutAppContent
import com.jetbrains.toolbox.ui.views.settings.AboutAppPageFooter
import com.jetbrains.toolbox.ui.views.settings.LocalBoldSectionHeader
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.views.settings.components.AboutEnvironmentCard
import com.jetbrains.toolbox.ui.views.settings.components.AccountCard
import com.jetbrains.toolbox.ui.views.settings.components.AdvancedSection
import com.jetbrains.toolbox.ui.views.settings.components.BehaviorContent
import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseAccountCard
import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseCompanyCard
import com.jetbrains.toolbox.ui.views.settings.components.GoogleAccountCard
import com.jetbrains.toolbox.ui.views.settings.components.InternalSettingsContent
import com.jetbrains.toolbox.ui.views.settings.components.LanguageRegionRow
import com.jetbrains.toolbox.ui.views.settings.components.LeavingEnterpriseDialog
import com.jetbrains.toolbox.ui.views.settings.components.PrivacyContent
import com.jetbrains.toolbox.ui.views.settings.components.ProxySection
import com.jetbrains.toolbox.ui.views.settings.components.TerminalSettingsContent
import com.jetbrains.toolbox.ui.views.settings.components.ToolboxUpdatesContent
import com.jetbrains.toolbox.ui.views.settings.components.ToolsContent
import com.jetbrains.toolbox.ui.views.settings.components.ShellScriptsSetting
import com.jetbrains.toolbox.ui.views.settings.components.VisualAppearanceContent
import com.jetbrains.toolbox.ui.views.settings.components.IslandInputWidth
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.decorations.HighlightState
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.decorations.highlightable

/**
 * Entry point for the settings screen. data carries the requested tab, an optional field to
 * highlight, a one-shot highlight flag and whether to go back after an automatic login. The log
 * collector and upload service are only passed on to the Help tab content.
 */
@Composable
fun AppSettingsPage(
    data: Screen.Settings,
    localLogCollector: LocalLogCollector,
    uploadFileService: UploadFileService,
) {
    val highlightController = LocalHighlightController.current
    val manager = LocalToolboxAppViewManager.current
    val scope = rememberComputationScope()
    // remember keeps one view model for the life of this composition, tied to the remembered
    // computation scope, so recomposition does not ask the manager for a new one.
    val model: SettingsViewModel = remember { manager.settingsViewModel(scope) }
    val selfUpdateModel = remember { manager.selfUpdateViewModel() }
    // Delegates to the view model's state flow, so each new state recomposes the whole page with
    // fresh nullable sections.
    val settings by model.state.collectAsState()

    // The window title follows the requested tab, not activeTabId. When the requested tab is
    // unavailable, the replace effect below brings in a screen whose tab matches the one shown.
    ViewTitleEffect(ViewTitle(data.initialSelectedTab.toTitle()))

    // Request the initial highlight only once per screen instance.
    if (!data.highlightConsumed) {
        // The flag is stored on the screen object and set before the request, so later
        // recompositions that rerun this body skip the block.
        data.highlightConsumed = true
        data.initialHighlightedField?.let { target ->
            highlightController.request(target)
        }
    }

    val navigator = LocalNavigator.current
    val selectedTab = data.initialSelectedTab
    val selectedTabId = selectedTab.toTabId()
    val internalModel = model.internal
    val internalState = settings.internal

    // Rebuilt on every recomposition. General and Account are always added, so the list is never
    // empty and tabs.first() is always "general". Help appears only when the about view model
    // exists. Internal appears only when both the internal view model and its state are non-null.
    val tabs = buildList {
        add(TabModel("general", trl("General")))
        add(TabModel("account", trl("Account")))
        if (model.about != null) add(TabModel("help", trl("Help")))
        if (internalModel != null && internalState != null) {
            add(TabModel("internal", notr("Internal")))
        }
    }
    // If the selected tab isn't available, show the first tab and replace the screen to match it.
    val activeTabId = if (tabs.any { it.id == selectedTabId }) selectedTabId else tabs.first().id
    // Keyed on both ids so it reruns whenever the fallback decision changes. "general" maps back
    // to SettingsTabs.Settings through the else branch of toSettingsTabs.
    LaunchedEffect(activeTabId, selectedTabId) {
        if (activeTabId != selectedTabId) {
            navigator.replace(Screen.Settings(activeTabId.toSettingsTabs()))
        }
    }
    // The sticky footer exists only on the Help tab, and only while the about view model is
    // non-null. Otherwise null is passed and no footer slot is given.
    val aboutFooter = if (activeTabId == "help") model.about else null

    Page {
        // Activating a tab first replaces the screen with one for the new tab, then reports the
        // switch to the model. The id is mapped to the analytics tab enum and the activation
        // source to a UI generator.
        PageChrome.Scrollable(
            stickyHeader = {
                TabbedPageHeader(
                    title = PageTitleSpec.Text(trl("Settings")),
                    tabs = tabs,
                    activeTabId = activeTabId,
                    onTabActivated = { id, source ->
                        navigator.replace(Screen.Settings(id.toSettingsTabs()))
                        model.onTabSwitch(id.toUITab(), source.toFusUIGenerator())
                    },
                )
            },
            stickyFooter = aboutFooter?.let { aboutViewModel ->
                {
                    AboutAppPageFooter(aboutViewModel)
                }
            },
        ) {
            // Every tab's sections are drawn with bold section headers through this composition
            // local.
            CompositionLocalProvider(LocalBoldSectionHeader provides true) {
                when (activeTabId) {
                    "general" -> GeneralTabContent(model = model, settings = settings, selfUpdateModel = selfUpdateModel)
                    "account" -> AccountTabContent(model = model, settings = settings)
                    "help" -> {
                        // Help is only listed when model.about exists, but it is checked again
                        // here. The self-update state is collected only while the Help tab is
                        // composed.
                        model.about?.let { aboutModel ->
                            val aboutUpdates by selfUpdateModel.state.collectAsState()
                            AboutAppContent(
                                updates = aboutUpdates,
                                model = aboutModel,
                                localLogCollector = localLogCollector,
                                uploadFileService = uploadFileService,
                            )
                        }
                    }

                    "internal" -> {
                        // Uses the same two null checks that decide whether the Internal tab is
                        // listed, so nothing is drawn if either has become null.
                        if (internalModel != null && internalState != null) {
                            PageSection {
                                Column {
                                    InternalSettingsContent(
                                        model = internalState,
                                        viewModel = internalModel,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Navigate back once the user gets logged in automatically.
    LaunchedEffect(data.navigateBackOnLogin) {
        // Keyed on the flag, so the effect restarts only if a screen with a different flag value
        // takes this slot.
        if (data.navigateBackOnLogin) {
            // Returns without navigating when there is no accounts view model or it has no
            // automatic-login flow.
            val accounts = model.accounts ?: return@LaunchedEffect
            val loggedIn = accounts.loggedInAutomatically ?: return@LaunchedEffect
            // Every emission of the automatic-login flow calls navigator.back(). Collection runs
            // until the effect leaves composition.
            loggedIn.collectLatest {
                navigator.back()
            }
        }
    }
}

/**
 * Maps a navigation tab to the string id used by TabModel. Settings is "general" and About is
 * "help".
 */
private fun SettingsTabs.toTabId(): String = when (this) {
    SettingsTabs.Settings -> "general"
    SettingsTabs.About -> "help"
    SettingsTabs.Account -> "account"
    SettingsTabs.Internal -> "internal"
}

/**
 * Inverse of toTabId. Any id not listed, including "general", falls back to SettingsTabs.Settings.
 */
private fun String.toSettingsTabs(): SettingsTabs = when (this) {
    "account" -> SettingsTabs.Account
    "help" -> SettingsTabs.About
    "internal" -> SettingsTabs.Internal
    else -> SettingsTabs.Settings
}

/**
 * Maps a tab id to the analytics tab enum for onTabSwitch. Unknown ids count as GENERAL.
 */
private fun String.toUITab(): FusEnums.UITab = when (this) {
    "account" -> FusEnums.UITab.ACCOUNT
    "help" -> FusEnums.UITab.HELP
    "internal" -> FusEnums.UITab.INTERNAL
    else -> FusEnums.UITab.GENERAL
}

/**
 * Draws the General tab. Each section appears only when its state slice (and, where used, its view
 * model) is non-null. The proxy and advanced sections are collapsible.
 */
@Composable
private fun ColumnScope.GeneralTabContent(
    model: SettingsViewModel,
    settings: com.jetbrains.toolbox.viewmodel.settings.SettingsViewState,
    selfUpdateModel: SelfUpdateViewModel,
) {
    val tr = LocalI18n.current
    val selfUpdates by selfUpdateModel.state.collectAsState()
    val inputWidth = Modifier.widthIn(max = IslandInputWidth)
    val highlightController = LocalHighlightController.current
    val highlightState by highlightController.state.collectAsState()
    // Target of a pending highlight request that hasn't been claimed yet.
    val highlightField = (highlightState as? HighlightState.Pending)?.takeIf { !it.claimed }?.event?.id

    val proxyHighlightPending = highlightField == FormFields.Proxy
    // A manual expansion survives saved-state restore through rememberSaveable.
    val proxyExpandedManual = rememberSaveable { mutableStateOf(false) }
    // remember evaluates its initial value only once, at first composition. Only a proxy highlight
    // pending at that moment opens the section; one that becomes pending later does not change it.
    val proxyExpandedByHighlight = remember { mutableStateOf(proxyHighlightPending) }
    // Example: the page opens with a Proxy highlight pending. The manual flag is false and the
    // highlight flag is true, so the section starts expanded.
    val proxyExpanded = proxyExpandedManual.value || proxyExpandedByHighlight.value

    val shellScriptsHighlightPending = highlightField == FormFields.ShellScripts
    val advancedExpandedManual = rememberSaveable { mutableStateOf(false) }
    // Same one-time capture as the proxy flag, but a ShellScripts highlight opens the advanced
    // section, which holds the shell-scripts setting.
    val advancedExpandedByHighlight = remember { mutableStateOf(shellScriptsHighlightPending) }
    val advancedExpanded = advancedExpandedManual.value || advancedExpandedByHighlight.value

    // The four appearance-backed sections need both the state slice and its view model. If either
    // is missing, all four are skipped.
    settings.appearance?.let { appearanceModel ->
        model.appearance?.let { appearanceVm ->
            PageSection({ Text(tr.tr("Language and region")) }) {
                LanguageRegionRow(model = appearanceModel, viewModel = appearanceVm)
            }
            PageSection({ Text(tr.tr("Visual appearance")) }) {
                VisualAppearanceContent(
                    model = appearanceModel,
                    viewModel = appearanceVm,
                    graphicsApi = settings.advanced?.graphicsApi,
                )
            }
            // The section title's appName placeholder is filled with a fixed name.
            PageSection({ Text(tr.tr("{{appName}} behavior", "appName" to "Toolbox App")) }) {
                BehaviorContent(
                    model = appearanceModel,
                    viewModel = appearanceVm,
                    pluginsModel = settings.plugins,
                    pluginsViewModel = model.plugins,
                )
            }
            PageSection({ Text(tr.tr("{{appName}} updates", "appName" to "Toolbox App")) }) {
                ToolboxUpdatesContent(
                    model = appearanceModel,
                    viewModel = appearanceVm,
                    updates = selfUpdates,
                    selfUpdateViewModel = selfUpdateModel,
                )
            }
        }
    }

    // Shell scripts are turned off here because they are drawn inside the advanced section's extra
    // content.
    settings.tools?.let { toolsModel ->
        PageSection({ Text(tr.tr("Tool updates and installation")) }) {
            ToolsContent(
                model = toolsModel,
                viewModel = model.tools,
                inputWidth = inputWidth,
                showUpdates = true,
                showInstallation = true,
                showShellScripts = false,
            )
        }
    }

    settings.terminal?.let { terminalState ->
        model.terminal?.let { terminalModel ->
            PageSection({ Text(tr.tr("Terminal")) }) {
                // The terminal view model's change and doAction are passed as method references,
                // so the content never holds the view model itself.
                TerminalSettingsContent(
                    model = terminalState,
                    changeAction = terminalModel::change,
                    doAction = terminalModel::doAction,
                )
            }
        }
    }

    // Same double null check as the first appearance block. It is repeated so Privacy comes after
    // the tools and terminal sections.
    settings.appearance?.let { appearanceModel ->
        model.appearance?.let { appearanceVm ->
            PageSection({ Text(tr.tr("Privacy")) }) {
                PrivacyContent(model = appearanceModel, viewModel = appearanceVm)
            }
        }
    }

    // The toggle reports to the proxy view model only when opening, always as a mouse action. It
    // then sets both flags to the same new value, so collapsing also clears a highlight-driven
    // expansion. Example: the highlight opened it (manual false, highlight true), so one toggle
    // makes both false and closes it.
    settings.proxy?.let { proxyModel ->
        val onProxyToggle: () -> Unit = {
            if (!proxyExpanded) {
                model.proxy.onSectionExpand(FusEnums.UIGenerator.MOUSE)
            }
            proxyExpandedManual.value = !proxyExpanded
            proxyExpandedByHighlight.value = !proxyExpanded
        }
        // Tagged with FormFields.Proxy so the highlight controller can find this section.
        PageSection(Modifier.highlightable(FormFields.Proxy)) {
            ProxySection(
                model = proxyModel,
                viewModel = model.proxy,
                expanded = proxyExpanded,
                onToggle = onProxyToggle,
            )
        }
    }

    // Same toggle pattern as the proxy section, with expansion reported to the advanced view
    // model.
    settings.advanced?.let { advancedModel ->
        val onAdvancedToggle: () -> Unit = {
            if (!advancedExpanded) {
                model.advanced.onSectionExpand(FusEnums.UIGenerator.MOUSE)
            }
            advancedExpandedManual.value = !advancedExpanded
            advancedExpandedByHighlight.value = !advancedExpanded
        }
        // extraContent is null when tools state is absent, so the shell-scripts setting only
        // appears alongside tools state.
        PageSection {
            AdvancedSection(
                model = advancedModel,
                viewModel = model.advanced,
                expanded = advancedExpanded,
                onToggle = onAdvancedToggle,
                extraContent = settings.tools?.let { toolsModel ->
                    {
                        ShellScriptsSetting(
                            model = toolsModel,
                            viewModel = model.tools,
                            inputWidth = inputWidth,
                        )
                    }
                },
                true,
                true,
            )
        }
    }
}

/**
 * Draws the Account tab: enterprise, JetBrains and Google account cards, each fading in and out,
 * followed by an environment card.
 */
@Composable
private fun ColumnScope.AccountTabContent(
    model: SettingsViewModel,
    settings: com.jetbrains.toolbox.viewmodel.settings.SettingsViewState,
) {
    settings.accounts?.let { accountsModel ->
        model.accounts?.let { accountsVm ->
            val enterpriseState = remember { mutableStateOf(accountsModel.enterprise) }
            FadeInOut(
                visible = accountsModel.enterprise != null,
                enter = defaultVerticalExpandTransition,
                exit = defaultVerticalShrinkTransition,
            ) {
                enterpriseState.value?.let { enterprise ->
                    PageSection {
                        // Saved per section, so an open leave dialog survives saved-state restore.
                        // Confirming calls leave on the accounts view model.
                        var leaveDialogVisible by rememberSaveable { mutableStateOf(false) }
                        if (enterprise.account != null) {
                            EnterpriseAccountCard(enterprise, onLeave = { leaveDialogVisible = true })
                        } else {
                            EnterpriseCompanyCard(enterprise, onLeave = { leaveDialogVisible = true })
                        }
                        if (leaveDialogVisible) {
                            LeavingEnterpriseDialog(accountsVm::leave, onDismiss = { leaveDialogVisible = false })
                        }
                    }
                }
            }
            // The copy is filled with the first non-null enterprise and then updated only when the
            // new value has an account. Example: the copy holds an enterprise with an account, and
            // a new one without an account arrives. The copy is kept, and the account card stays.
            LaunchedEffect(accountsModel.enterprise) {
                if (enterpriseState.value == null && accountsModel.enterprise != null) {
                    enterpriseState.value = accountsModel.enterprise
                }
                if (accountsModel.enterprise?.account != null) {
                    enterpriseState.value = accountsModel.enterprise
                }
            }

            FadeInOut(
                visible = accountsModel.jetBrainsAccount != null,
                enter = defaultVerticalExpandTransition,
                exit = defaultVerticalShrinkTransition,
            ) {
                // Unlike the enterprise block, this reads the live value. Once the account is
                // null, nothing is drawn inside the fade.
                accountsModel.jetBrainsAccount?.let { jetbrainsAccount ->
                    PageSection {
                        AccountCard(
                            jetbrainsAccount,
                            accountsVm,
                        )
                    }
                }
            }

            // True only for a LoggedIn JetBrains account whose isInternal is true. Null or any
            // other account state gives false through the safe cast.
            val isInternal = accountsModel.jetBrainsAccount != null &&
                (accountsModel.jetBrainsAccount as? SettingsViewState.JetBrainsAccount.LoggedIn)?.isInternal == true
            // The Google card is shown to internal JetBrains users, and to anyone whose Google
            // account is logged in.
            FadeInOut(
                visible = isInternal || accountsModel.googleAccount is SettingsViewState.GoogleAccount.LoggedIn,
                enter = defaultVerticalExpandTransition,
                exit = defaultVerticalShrinkTransition,
            ) {
                PageSection {
                    GoogleAccountCard(accountsModel.googleAccount, accountsVm)
                }
            }
        }
    }

    // Shown below the account cards whenever the environment slice exists. Card actions go to the
    // settings model.
    settings.aboutEnvironment?.let { env ->
        PageSection { AboutEnvironmentCard(env, onAction = model::aboutEnvironmentAction) }
    }
}

/**
 * Gives the window title for each tab. Internal uses notr, matching its tab label.
 */
private fun SettingsTabs.toTitle(): LocalizableString = when (this) {
    SettingsTabs.Settings -> trl("General Settings")
    SettingsTabs.About -> trl("Help")
    SettingsTabs.Account -> trl("Account")
    SettingsTabs.Internal -> notr("Internal Settings")
}
