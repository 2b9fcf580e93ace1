/*
 * Renders the tabbed Settings screen. AppSettingsPage builds the tab list from the view-models
 * that exist, resolves the requested tab to one that is actually shown, and draws the General,
 * Account, Help or Internal content inside a scrollable page. Tab ids are plain strings, and
 * private mappers convert them to and from SettingsTabs and FusEnums.UITab. Switching tabs
 * replaces the navigator's Settings screen instead of changing local state, so the selected tab
 * lives in the Screen.Settings data. A deep-link highlight is requested once per screen instance
 * and can auto-expand the Proxy or Advanced section that holds the target field.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.runtime.saveable.rememberSaveable
import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.troubleshooting.UploadFileService
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalToolboxAppViewManager
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.page.components.TabbedPageHeader
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageSection
import com.jetbrains.toolbox.ui.page.components.TabModel
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec
import com.jetbrains.toolbox.ui.views.settings.AboutAppContent
import com.jetbrains.toolbox.ui.views.settings.AboutAppPageFooter
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.views.settings.components.AboutEnvironmentCard
import com.jetbrains.toolbox.ui.views.settings.components.AccountCard
import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseAccountCard
import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseCompanyCard
import com.jetbrains.toolbox.ui.views.settings.components.GoogleAccountCard
import com.jetbrains.toolbox.ui.views.settings.components.AdvancedSection
import com.jetbrains.toolbox.ui.views.settings.components.BehaviorContent
import com.jetbrains.toolbox.ui.views.settings.components.InternalSettingsContent
import com.jetbrains.toolbox.ui.views.settings.components.IslandInputWidth
import com.jetbrains.toolbox.ui.views.settings.components.LanguageRegionRow
import com.jetbrains.toolbox.ui.views.settings.components.LeavingEnterpriseDialog
import com.jetbrains.toolbox.ui.views.settings.components.PrivacyContent
import com.jetbrains.toolbox.ui.views.settings.components.ProxySection
import com.jetbrains.toolbox.ui.views.settings.components.ToolboxUpdatesContent
import com.jetbrains.toolbox.ui.views.settings.components.ToolsContent
import com.jetbrains.toolbox.ui.views.settings.components.ShellScriptsSetting
import com.jetbrains.toolbox.ui.views.settings.components.VisualAppearanceContent
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition as DefaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition as DefaultVerticalShrinkTransition
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.decorations.HighlightState
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.decorations.highlightable

/**
 * Reads the requested tab from data on every composition and falls back to the first available
 * tab. The view-models are taken from the view manager and kept for the lifetime of this
 * composition.
 */
@Composable
fun AppSettingsPage(
    data: Screen.Settings,
    localLogCollector: LocalLogCollector,
    uploadFileService: UploadFileService,
) {
    val highlightController = LocalHighlightController.current
    val viewManager = LocalToolboxAppViewManager.current
    val coroutineScope = rememberComputationScope()
    // remember has no keys, so the settings view-model and its computation scope are created once
    // and reused across recompositions.
    val model = remember { viewManager.settingsViewModel(coroutineScope) }
    val selfModel = remember { viewManager.selfUpdateViewModel() }
    // Collecting the state here recomposes the page on every emission, which rebuilds the tab list
    // and sections from the new SettingsViewState.
    val settings = model.state.collectAsState().value

    // The title is derived from the tab requested in data, through toTitle.
    ViewTitleEffect(ViewTitle(data.initialSelectedTab.toTitle()))

    // Consume the deep-link highlight only once for this screen instance.
    if (!data.highlightConsumed) {
        // The flag is stored on the data object, so it persists across recompositions of this
        // screen. It is set before the request so that a recomposition caused by the request does
        // not repeat it. If initialHighlightedField is null, nothing is requested.
        data.highlightConsumed = true
        data.initialHighlightedField?.let(highlightController::request)
    }

    val navigator = LocalNavigator.current
    val selectedTabId = data.initialSelectedTab.toTabId()
    val internalModel = model.internal
    val internalState = settings.internal
    val aboutModel = model.about
    // General and account are always added first, so the list is never empty and tabs.first()
    // below cannot fail. Help and Internal depend on nullable view-models.
    val tabs = buildList {
        add(TabModel(id = "general", title = trl("General")))
        add(TabModel(id = "account", title = trl("Account")))
        // The Help tab is shown only when the About view-model is available.
        if (aboutModel != null) {
            add(TabModel(id = "help", title = trl("Help")))
        }
        // The Internal tab needs both the view-model and its state.
        if (internalModel != null && internalState != null) {
            add(TabModel(id = "internal", title = notr("Internal")))
        }
    }
    // Example: the requested tab is "internal" but internalState is null, so no tab has that id
    // and effectiveTabId becomes "general".
    val effectiveTabId = if (tabs.any { it.id == selectedTabId }) selectedTabId else tabs.first().id

    // Redirect to the rendered tab when the requested one is not available.
    LaunchedEffect(effectiveTabId, selectedTabId) {
        // After the redirect, "general".toSettingsTabs() gives Settings, whose toTabId is
        // "general" again. On the next composition both keys match, so the redirect does not
        // repeat.
        if (effectiveTabId != selectedTabId) {
            navigator.replace(Screen.Settings(effectiveTabId.toSettingsTabs()))
        }
    }

    Page {
        // Selecting a tab replaces the screen with a Settings screen for that tab and reports the
        // switch with its UI generator. The footer exists only on the help tab when the About
        // view-model is present.
        PageChrome.Scrollable(
            header = {
                TabbedPageHeader(
                    title = PageTitleSpec.Text(trl("Settings")),
                    tabs = tabs,
                    selectedTabId = effectiveTabId,
                    onTabSelected = { id, generator ->
                        navigator.replace(Screen.Settings(id.toSettingsTabs()))
                        model.onTabSwitch(id.toUITab(), generator.toFusUIGenerator())
                    },
                )
            },
            footer = if (effectiveTabId == "help" && aboutModel != null) {
                { AboutAppPageFooter(aboutModel) }
            } else {
                null
            },
        ) {
            // The when has no else branch, so any other id renders nothing. The tab list only ever
            // holds these four ids.
            when (effectiveTabId) {
                "general" -> GeneralTabContent(model, settings, selfModel)
                "account" -> AccountTabContent(model, settings)
                "help" -> {
                    if (aboutModel != null) {
                        // Self-update state is collected only while the help branch is composed.
                        // It drives the About content.
                        val updateViewState = selfModel.state.collectAsState()
                        AboutAppContent(updateViewState.value, aboutModel, localLogCollector, uploadFileService)
                    }
                }
                "internal" -> {
                    if (internalModel != null && internalState != null) {
                        PageSection {
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                InternalSettingsContent(settings = internalState, model = internalModel)
                            }
                        }
                    }
                }
            }
        }
    }

    // Keyed on navigateBackOnLogin. When it is true, every emission of loggedInAutomatically
    // replaces the screen with the Account tab. collectLatest keeps collecting until the effect is
    // cancelled by a key change or by leaving composition. Nothing happens when the accounts
    // view-model is null.
    LaunchedEffect(data.navigateBackOnLogin) {
        if (data.navigateBackOnLogin) {
            model.accounts?.loggedInAutomatically?.collectLatest {
                navigator.replace(Screen.Settings(SettingsTabs.Account))
            }
        }
    }
}

/**
 * Exhaustive mapping from SettingsTabs to the string ids used in the tab list. For these four ids
 * it is the inverse of toSettingsTabs.
 */
private fun SettingsTabs.toTabId(): String = when (this) {
    SettingsTabs.Settings -> "general"
    SettingsTabs.Account -> "account"
    SettingsTabs.About -> "help"
    SettingsTabs.Internal -> "internal"
}

/**
 * Any unrecognised id, including "general", maps to SettingsTabs.Settings.
 */
private fun String.toSettingsTabs(): SettingsTabs = when (this) {
    "account" -> SettingsTabs.Account
    "help" -> SettingsTabs.About
    "internal" -> SettingsTabs.Internal
    else -> SettingsTabs.Settings
}

/**
 * Converts a tab id to the tab value reported by onTabSwitch. Unknown ids are reported as GENERAL.
 */
private fun String.toUITab(): FusEnums.UITab = when (this) {
    "account" -> FusEnums.UITab.ACCOUNT
    "help" -> FusEnums.UITab.HELP
    "internal" -> FusEnums.UITab.INTERNAL
    else -> FusEnums.UITab.GENERAL
}

/**
 * Sections are drawn in a fixed order. The appearance-based sections need both the appearance
 * model and its state. The Tools, Proxy and Advanced sections appear only when their state is
 * non-null.
 */
@Composable
private fun ColumnScope.GeneralTabContent(
    model: SettingsViewModel,
    settings: SettingsViewState,
    selfModel: SelfUpdateViewModel,
) {
    val i18n = LocalI18n.current
    val selfUpdates by selfModel.state.collectAsState()
    val islandWidthModifier = Modifier.widthIn(max = IslandInputWidth)
    val highlightController = LocalHighlightController.current
    val highlightState by highlightController.state.collectAsState()
    // Expand the Proxy and Advanced sections when a pending highlight targets a field inside them.
    val proxyAutoExpand = (highlightState as? HighlightState.Pending)
        ?.takeIf { !it.claimed }?.event?.id == FormFields.Proxy
    var proxyExpanded by rememberSaveable { mutableStateOf(false) }
    // remember captures proxyAutoExpand only on the first composition, so later highlight changes
    // do not reopen the section. The user-driven flag uses rememberSaveable, while this highlight
    // flag uses plain remember.
    var proxyExpandedOnHighlight by remember { mutableStateOf(proxyAutoExpand) }
    // The section is open if either flag is true. For example, a user flag of false and a
    // highlight flag of true give an expanded section.
    val proxySectionExpanded = proxyExpanded || proxyExpandedOnHighlight

    val shellAutoExpand = (highlightState as? HighlightState.Pending)
        ?.takeIf { !it.claimed }?.event?.id == FormFields.ShellScripts
    var advancedExpanded by rememberSaveable { mutableStateOf(false) }
    // Works like the proxy flags, but it is triggered by a pending highlight on the shell scripts
    // field, which sits inside the Advanced section.
    var advancedExpandedOnHighlight by remember { mutableStateOf(shellAutoExpand) }
    val advancedSectionExpanded = advancedExpanded || advancedExpandedOnHighlight

    val appearanceModel = model.appearance
    val appearanceState = settings.appearance
    // Language, appearance, behavior and update sections all share this null check. Privacy is
    // checked again separately further down so that it is drawn after Tools.
    if (appearanceModel != null && appearanceState != null) {
        PageSection(title = { Text(i18n.tr("Language and region")) }) {
            LanguageRegionRow(appearanceState, appearanceModel)
        }
        PageSection(title = { Text(i18n.tr("Visual appearance")) }) {
            VisualAppearanceContent(appearanceState, appearanceModel, settings.advanced?.graphicsApi)
        }
        // The app name is passed as a placeholder argument to tr rather than being part of the
        // translated text.
        PageSection(title = { Text(i18n.tr("{{appName}} behavior", "appName" to "Toolbox App")) }) {
            BehaviorContent(appearanceState, appearanceModel, settings.plugins, model.plugins)
        }
        PageSection(title = {
            Text(i18n.tr("{{appName}} updates", "appName" to "Toolbox App"))
        }) {
            ToolboxUpdatesContent(appearanceState, appearanceModel, selfUpdates, selfModel)
        }
    }

    settings.tools?.let { state ->
        PageSection(title = { Text(i18n.tr("Tool updates and installation")) }) {
            // Shell scripts are hidden here because the Advanced section shows them inline through
            // shellInline.
            ToolsContent(
                state,
                model.tools,
                pathInputModifier = islandWidthModifier,
                showUpdates = true,
                showInstallation = true,
                showShellScripts = false,
            )
        }
    }
    if (appearanceState != null && appearanceModel != null) {
        PageSection(title = { Text(i18n.tr("Privacy")) }) {
            PrivacyContent(appearanceState, appearanceModel)
        }
    }
    // Tagging the section with highlightable(FormFields.Proxy) lets the highlight controller
    // target it. This matches the auto-expand check above.
    settings.proxy?.let { state ->
        PageSection(modifier = Modifier.highlightable(FormFields.Proxy)) {
            // onExpand reports an expand event only when opening. It then sets both flags to the
            // same inverted value, so closing also clears the highlight-driven flag. For example,
            // if opened by highlight (false, true), one click sets both to false and the section
            // closes.
            ProxySection(
                settings = state,
                model = model.proxy,
                expanded = proxySectionExpanded,
                onExpand = {
                    if (!proxySectionExpanded) model.proxy.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                    proxyExpanded = !proxySectionExpanded
                    proxyExpandedOnHighlight = !proxySectionExpanded
                },
                embedded = true,
            )
        }
    }
    settings.advanced?.let { state ->
        PageSection {
            // shellInline is null when there is no tools state, so no inline shell scripts setting
            // is supplied. The last three arguments are positional true values.
            AdvancedSection(
                settings = state,
                model = model.advanced,
                expanded = advancedSectionExpanded,
                onExpand = {
                    if (!advancedSectionExpanded) model.advanced.onSectionExpand(FusEnums.UIGenerator.MOUSE)
                    advancedExpanded = !advancedSectionExpanded
                    advancedExpandedOnHighlight = !advancedSectionExpanded
                },
                shellInline = settings.tools?.let { tools -> { ShellScriptsSetting(tools, model.tools, islandWidthModifier) } },
                true,
                true,
                true,
            )
        }
    }
}

/**
 * Enterprise, JetBrains and Google account cards appear only when both the accounts model and its
 * state exist. The environment card is independent of them.
 */
@Composable
private fun ColumnScope.AccountTabContent(model: SettingsViewModel, settings: SettingsViewState) {
    val accountsModel = model.accounts
    val accountsState = settings.accounts
    if (accountsModel != null && accountsState != null) {
        // Retains the last enterprise so the card still has content while fading out.
        var cachedEnterprise by remember { mutableStateOf(accountsState.enterprise) }
        // Visibility follows the live enterprise value, while the content below draws from the
        // cached one.
        val modalVisible = accountsState.enterprise != null
        FadeInOut(
            modalVisible,
            enter = DefaultVerticalExpandTransition,
            exit = DefaultVerticalShrinkTransition,
        ) {
            // Using the cached value keeps the card populated during the exit transition, after
            // the live enterprise has become null.
            cachedEnterprise?.let { ent ->
                PageSection {
                    // The dialog flag lives inside the section, so it is discarded when the
                    // section leaves composition.
                    var showLeavingEnterpriseDialog by rememberSaveable { mutableStateOf(false) }
                    val onLeave = { showLeavingEnterpriseDialog = true }
                    if (ent.account != null) EnterpriseAccountCard(ent, onLeave)
                    else EnterpriseCompanyCard(ent, onLeave)
                    if (showLeavingEnterpriseDialog) {
                        // The dialog receives leaveEnterprise as a function reference and a
                        // dismiss lambda that clears the flag.
                        LeavingEnterpriseDialog(accountsModel::leaveEnterprise) {
                            showLeavingEnterpriseDialog = false
                        }
                    }
                }
            }
        }
        // The cache is filled the first time enterprise becomes non-null. After that it is
        // replaced only by values that carry an account, and it is kept when enterprise becomes
        // null. For example, with cache null, E1 without an account fills it, and a later E2
        // without an account leaves E1 cached.
        LaunchedEffect(accountsState.enterprise) {
            if (cachedEnterprise == null && accountsState.enterprise != null) cachedEnterprise = accountsState.enterprise
            if (accountsState.enterprise?.account != null) cachedEnterprise = accountsState.enterprise
        }
        // The let guards the null case, so the card draws only while an account value is present.
        FadeInOut(
            visible = accountsState.jetBrainsAccount != null,
            enter = DefaultVerticalExpandTransition,
            exit = DefaultVerticalShrinkTransition,
        ) {
            accountsState.jetBrainsAccount?.let { acc ->
                PageSection {
                    AccountCard(acc, accountsModel)
                }
            }
        }
        // The Google card shows when the JetBrains account is LoggedIn and internal, or when the
        // Google account is LoggedIn. googleAccount is passed unchanged, even if it is not logged
        // in.
        FadeInOut(
            visible = (accountsState.jetBrainsAccount as? SettingsViewState.JetBrainsAccount.LoggedIn)?.isInternal == true ||
                accountsState.googleAccount is SettingsViewState.GoogleAccount.LoggedIn,
            enter = DefaultVerticalExpandTransition,
            exit = DefaultVerticalShrinkTransition,
        ) {
            PageSection {
                GoogleAccountCard(accountsState.googleAccount, accountsModel)
            }
        }
    }
    // The environment card's copy action is bound directly to the view-model's
    // copyEnvironmentInfo.
    settings.aboutEnvironment?.let { aboutEnvironment ->
        PageSection {
            AboutEnvironmentCard(aboutEnvironment, model::copyEnvironmentInfo)
        }
    }
}

/**
 * The title for each requested tab. Internal uses notr, like its tab label, while the others use
 * trl.
 */
private fun SettingsTabs.toTitle(): LocalizableString = when (this) {
    SettingsTabs.Settings -> trl("General Settings")
    SettingsTabs.About -> trl("Help")
    SettingsTabs.Account -> trl("Account")
    SettingsTabs.Internal -> notr("Internal Settings")
}
