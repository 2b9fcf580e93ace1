/*
 * Builds the settings screen: a tab switch holding a settings tab and, when the model has an about
 * part, an About tab, plus the scrolling list of setting sections. Settings collects the
 * view-model state flows, keeps the chosen tab as a SettingsTabs value whose ordinal is the tab
 * index, and reports each switch to the model. AppSettingsList shows an app card, then account
 * cards, then appearance, tools, proxy, advanced and internal sections, each only when its piece
 * of state is non-null. A highlight target passed in sets whether the tools and proxy sections
 * start expanded, and Settings clears it when it leaves composition.
 */
package com.jetbrains.toolbox.ui.views.settings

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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.settings.components.AdvancedSection
import com.jetbrains.toolbox.ui.views.settings.components.AppCard
import com.jetbrains.toolbox.ui.views.settings.components.AppearanceBehaviorSection
import com.jetbrains.toolbox.ui.views.settings.components.InternalSection
import com.jetbrains.toolbox.ui.views.settings.components.LanguageRegionSection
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
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator as ViewDelimiter
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparatorDefaultPadding as ViewDelimiterDefaultPadding

/**
 * The selected tab is held by the caller when passed in, and is otherwise kept across
 * recompositions by remember.
 */
@Composable
fun Settings(
    model: SettingsViewModel,
    selfUpdateModel: SelfUpdateViewModel,
    selectedTab: MutableState<SettingsTabs> = remember { mutableStateOf(SettingsTabs.Settings) },
    highlightedField: MutableState<HighlightTarget?> = mutableStateOf(null),
    navigateBackOnLogin: Boolean = false
) {
    // collectAsState subscribes to the flow, so each new emission recomposes this function with
    // the latest title and about state.
    val state by model.state.collectAsState()
    val selfUpdateState by selfUpdateModel.state.collectAsState()
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // Being remembered, this element captures highlightedField's value only on first composition,
    // and later writes to highlightedField do not rebuild it.
    val highlightedFormFieldState =
        remember { mutableStateOf(HighlightedElement(highlightedField.value)) }

    View(
        ViewTitle(state.title, trl("Settings")),
        contentPadding = PaddingValues(0.unit)
    ) {
        // listOfNotNull drops the About item when model.about is null, leaving a single tab. The
        // tab index maps to SettingsTabs by position, so the enum's order must match the tab
        // order. For example, choosing the second tab gives index 1, which sets
        // SettingsTabs.entries[1] and reports ABOUT, while index 0 is the only one reported as
        // SETTINGS.
        TabSwitch(
            listOfNotNull(
                TabSwitchItemTitleImpl(
                    title = i18n.tr("Settings"),
                    isHighlighted = false,
                    contentPadding = PaddingValues()
                ) {
                    // Both the remembered highlight element and the raw highlight state are handed
                    // on.
                    SettingsTabContent(
                        highlightedFormFieldState,
                        model,
                        selfUpdateModel,
                        highlightedField
                    )
                },
                model.about?.let { about ->
                    TabSwitchItemTitleImpl(
                        title = i18n.tr("About"),
                        isHighlighted = false,
                        contentPadding = PaddingValues()
                    ) {
                        // Receives the self-update state collected above, so this tab recomposes
                        // when that flow emits.
                        AboutTabContent(about, selfUpdateState)
                    }
                }
            ),
            selectedTabIndex = selectedTab.value.ordinal,
            onTabSwitch = { i, eventGenerator ->
                selectedTab.value = SettingsTabs.entries[i]
                model.onTabSwitch(
                    if (i == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT,
                    eventGenerator.toFusUIGenerator()
                )
            },
            modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
        )
    }
    // Keyed on Unit, so the effect is set up once and its onDispose runs only when Settings leaves
    // composition. A caller that keeps the same state then starts its next visit with no target.
    DisposableEffect(Unit) {
        onDispose {
            // Reset form field highlighting
            highlightedField.value = null
        }
    }
    // Restarts whenever navigateBackOnLogin changes. When it is true and an accounts model exists,
    // every emission of loggedInAutomatically pops the back stack. When it is false or accounts is
    // null, nothing is collected.
    LaunchedEffect(navigateBackOnLogin) {
        if (navigateBackOnLogin) {
            model.accounts?.loggedInAutomatically?.collectLatest {
                navigator.popBackStack()
            }
        }
    }
}

/**
 * If either model is null, the column is rendered with no content. Each expandable section has two
 * flags: a global one kept by rememberSaveable so it survives state restoration, and a local one
 * seeded from the highlight target. A section counts as expanded when either flag is true.
 */
@Composable
fun AppSettingsList(
    model: SettingsViewModel?,
    selfUpdateModel: SelfUpdateViewModel?,
    highlightedField: MutableState<HighlightTarget?> = mutableStateOf(null),
    appCardPadding: PaddingValues = PaddingValues(),
    scrollableColumnPadding: PaddingValues = PaddingValues(1.unit, 2.5.unit)
) {
    val toolsExpandedGlobalState = rememberSaveable { mutableStateOf(false) }
    // For example, opening the screen with FormFields.ShellScripts as the target starts the tools
    // section expanded, while its saved global flag stays false.
    val toolsExpandedLocalState = remember { mutableStateOf(highlightedField.value == FormFields.ShellScripts) }
    val proxyExpandedGlobalState = rememberSaveable { mutableStateOf(false) }
    val proxyExpandedLocalState = remember { mutableStateOf(highlightedField.value == FormFields.Proxy) }

    ScrollableColumn(contentPaddingValues = scrollableColumnPadding) {
        if (model != null && selfUpdateModel != null) {
            val layoutDirection = LocalLayoutDirection.current
            val appVersionState by model.state.collectAsState()
            val selfUpdateState by selfUpdateModel.state.collectAsState()

            // The card and its separator appear only once an app version is known. The separator's
            // start and end insets copy appCardPadding, resolved for the layout direction so they
            // swap in right-to-left layouts.
            appVersionState.appVersion?.let {
                AppCard(
                    it,
                    selfUpdateState,
                    appCardPadding,
                    appCardAction(model)
                )
                ViewDelimiter(
                    PaddingValues(
                        start = appCardPadding.calculateStartPadding(layoutDirection),
                        top = ViewDelimiterDefaultPadding.calculateTopPadding(),
                        end = appCardPadding.calculateEndPadding(layoutDirection),
                    )
                )
            }

            // Account cards need both the accounts model and the accounts state, and are skipped
            // if either is null.
            val accountModel = model.accounts
            if (accountModel != null) {
                appVersionState.accounts?.let { state ->
                    val isEnterpriseLoggedIn = remember {
                        mutableStateOf(state.enterprise)
                    }
                    FadeInOut(
                        visible = state.enterprise != null,
                        enter = defaultVerticalExpandTransition,
                        exit = defaultVerticalShrinkTransition
                    ) {
                        // The held copy is read before the live value, so during the fade-out
                        // after enterprise sign-out the card keeps its last data. The click and
                        // sign-out handlers go straight to the account model.
                        EnterpriseCard(
                            (isEnterpriseLoggedIn.value ?: state.enterprise)!!,
                            accountModel::onEnterpriseClick,
                            accountModel::onSignOutEnterpriseClick,
                            modifier = Modifier.padding(top = 12.dp)
                        )
                        // The delimiter sits inside the fade, so it expands and shrinks together
                        // with its card.
                        AccountDelimiter()
                    }
                    // Runs on first composition and again whenever state.enterprise changes,
                    // copying a non-null new value into the held copy so the fade-out keeps the last one; until it
                    // runs, the card falls back to state.enterprise.
                    LaunchedEffect(state.enterprise) {
                        if (state.enterprise != null &&
                            state.enterprise != isEnterpriseLoggedIn.value
                        ) isEnterpriseLoggedIn.value = state.enterprise
                    }

                    FadeInOut(
                        visible = state.jetBrainsAccount != null,
                        enter = defaultVerticalExpandTransition,
                        exit = defaultVerticalShrinkTransition
                    ) {
                        // Unlike the enterprise card, this card reads the live jetBrainsAccount
                        // value with no held copy.
                        JetBrainsAccountCard(
                            userInfo = state.jetBrainsAccount!!,
                            onSignOutClick = { accountModel.onSignOutJbaClick() },
                            onSyncSettingsClick = { accountModel.onSyncSettingsClick() },
                            modifier = Modifier.padding(bottom = 12.dp)
                        )
                        AccountDelimiter()
                    }
                }
            }
        }
        // This block checks the same models again and collects the two state flows a second time
        // for the sections below.
        if (model != null && selfUpdateModel != null) {
            val appVersionState by model.state.collectAsState()
            val selfUpdateState by selfUpdateModel.state.collectAsState()
            // Appearance and behavior section
            model.appearance?.let { appearanceModel ->
                appVersionState.appearance?.let {
                    // The language and appearance sections both need the appearance model and the
                    // appearance state to be non-null.
                    LanguageRegionSection(it, appearanceModel)
                    AppearanceBehaviorSection(
                        it,
                        appearanceModel,
                        selfUpdateState,
                        selfUpdateModel
                    )
                }
            }

            // Tools section
            appVersionState.tools?.let { toolsState ->
                val fieldHighlighted =
                    toolsExpandedGlobalState.value || toolsExpandedLocalState.value
                // The toggle reads the combined flag and sends onSectionExpand with MOUSE only
                // when opening, never when closing. It then sets both flags to the inverse so they
                // stay in step. For example, global false and local true from a highlight count as
                // expanded, so a click sets both to false and sends no event. The combined flag is
                // passed as the last argument.
                ToolsSection(
                    toolsState,
                    model.tools,
                    {
                        val isSectionExpanded =
                            toolsExpandedGlobalState.value || toolsExpandedLocalState.value
                        if (!isSectionExpanded) model.tools.onSectionExpand(
                            FusEnums.UIGenerator.MOUSE
                        )
                        toolsExpandedGlobalState.value = !isSectionExpanded
                        toolsExpandedLocalState.value = !isSectionExpanded
                    },
                    fieldHighlighted
                )
            }

            // Proxy section
            appVersionState.proxy?.let { proxyState ->
                val fieldHighlighted =
                    proxyExpandedGlobalState.value || proxyExpandedLocalState.value
                // Follows the same toggle pattern as the tools section, with its local flag seeded
                // from FormFields.Proxy.
                ProxySection(
                    proxyState,
                    model.proxy,
                    {
                        val isSectionExpanded =
                            proxyExpandedGlobalState.value || proxyExpandedLocalState.value
                        if (!isSectionExpanded) model.proxy.onSectionExpand(
                            FusEnums.UIGenerator.MOUSE
                        )
                        proxyExpandedGlobalState.value = !isSectionExpanded
                        proxyExpandedLocalState.value = !isSectionExpanded
                    },
                    fieldHighlighted
                )
            }

            // AdvancedSection
            appVersionState.advanced?.let {
                // The advanced and internal sections have no expansion state and show only when
                // their state is present.
                AdvancedSection(
                    it,
                    model.advanced
                )
            }

            // InternalSection
            appVersionState.internal?.let {
                InternalSection(
                    it,
                    model.internal
                )
            }
        }
    }
}

/**
 * Draws a separator between account cards, taking its horizontal insets from DefaultFieldPaddings
 * so it lines up with form fields rather than with the app card. Its top and bottom spacing come
 * from the default separator padding.
 */
@Composable
internal fun AccountDelimiter() {
    ViewDelimiter(
        PaddingValues(
            start = DefaultFieldPaddings
                .calculateStartPadding(LocalLayoutDirection.current),
            top = ViewDelimiterDefaultPadding.calculateTopPadding(),
            end = DefaultFieldPaddings
                .calculateEndPadding(LocalLayoutDirection.current),
            bottom = ViewDelimiterDefaultPadding.calculateBottomPadding(),
        )
    )
}
