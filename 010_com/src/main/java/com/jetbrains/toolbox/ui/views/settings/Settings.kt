/*
 * Draws a settings screen with a tab switch holding a settings form and, when the settings model
 * offers one, an About tab. State from the settings and self-update view models is collected as
 * Compose state and passed down to the tab contents. Expansion flags for the tools and proxy
 * sections are kept here so they outlive tab switches. A launched effect can leave the screen
 * after an automatic login, and a disposable effect clears the highlighted field when the screen
 * leaves composition.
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
import androidx.compose.runtime.saveable.rememberSaveable
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.TabSwitch as GatewayAwareTabSwitch
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.HighlightedFormField
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator as ViewDelimiter
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparatorDefaultPadding as ViewDelimiterDefaultPadding
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.DefaultTabSwitchContentPadding as defaultTabSwitchContentPadding
import org.jetbrains.crystal.geometry.unit

@Composable
fun Settings(
    model: SettingsViewModel,
    selfUpdateModel: SelfUpdateViewModel,
    selectedTab: MutableState<SettingsTabs> = remember { mutableStateOf(SettingsTabs.Settings) },
    highlightedField: MutableState<FormFields> = mutableStateOf(FormFields.None),
    navigateBackOnLogin: Boolean = false,
) {
    // Collecting both flows here makes the screen recompose whenever either view model emits a new
    // state.
    val settings = model.state.collectAsState()
    val selfUpdates = selfUpdateModel.state.collectAsState()
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // Captured once from the initial highlightedField value; remember has no keys, so later writes
    // to highlightedField do not update it.
    val highlightedFormFieldState = remember { mutableStateOf(HighlightedFormField(highlightedField.value)) }
    // Global flags use rememberSaveable and survive recreation, while local flags start open only
    // for the field being highlighted, e.g. opening with FormFields.Proxy starts the proxy section
    // expanded and tools collapsed.
    val toolsExpandedGlobalState = rememberSaveable { mutableStateOf(false) }
    val toolsExpandedLocalState = remember { mutableStateOf(highlightedField.value == FormFields.ShellScripts) }
    val proxyExpandedGlobalState = rememberSaveable { mutableStateOf(false) }
    val proxyExpandedLocalState = remember { mutableStateOf(highlightedField.value == FormFields.Proxy) }

    // Leave the settings view once the user gets logged in automatically
    LaunchedEffect(navigateBackOnLogin) {
        // The effect restarts whenever navigateBackOnLogin changes; while it is true,
        // collectLatest keeps the coroutine suspended and every emission of the automatic-login
        // flow navigates back. With no accounts model nothing is collected.
        if (navigateBackOnLogin) {
            model.accounts?.loggedInAutomatically?.collectLatest {
                navigator.navigateBack()
            }
        }
    }

    // Read into a local val so the null check below smart-casts it for aboutContent.
    val aboutModel = model.about

    // fullHeight is set only while the About tab is selected.
    View(
        title = ViewTitle(
            title = settings.value.title,
            fallback = trl("Settings")
        ),
        fullHeight = selectedTab.value == SettingsTabs.About,
        overview = {
            CompositionLocalProvider(
                LocalContentColor provides SECONDARY_TEXT_COLOR.current,
                LocalContentAlpha provides SECONDARY_TEXT_COLOR.current.alpha
            ) {
                // Overview text inherits the secondary text color and its alpha through the
                // provided composition locals.
                settingsOverviewContent(i18n = i18n, model = model, navigator = navigator)
            }
        },
        content = {
            GatewayAwareTabSwitch(
                tabItems = listOfNotNull(
                    TabSwitchItemTitleImpl(
                        title = i18n.tr("Settings"),
                    ) {
                        // The form gets both the global and local expansion states, so the tools
                        // and proxy sections can be driven from either.
                        settingsFormContent(
                            highlightedFormFieldState = highlightedFormFieldState,
                            model = model,
                            settings = settings,
                            selfUpdates = selfUpdates,
                            selfUpdateModel = selfUpdateModel,
                            toolsExpandedGlobalState = toolsExpandedGlobalState,
                            toolsExpandedLocalState = toolsExpandedLocalState,
                            proxyExpandedGlobalState = proxyExpandedGlobalState,
                            proxyExpandedLocalState = proxyExpandedLocalState
                        )
                    },
                    if (aboutModel != null) {
                        // listOfNotNull drops this tab when there is no About model, leaving a
                        // single tab. Tab indexes map straight onto SettingsTabs ordinals, so the
                        // enum order must match this list; index 0 reports SETTINGS to usage
                        // statistics and any other index reports ABOUT.
                        TabSwitchItemTitleImpl(
                            title = i18n.tr("About"),
                            padding = PaddingValues(
                                start = APP_HORIZONTAL_PADDING,
                                top = defaultTabSwitchContentPadding.calculateTopPadding(),
                                end = APP_HORIZONTAL_PADDING,
                                bottom = defaultTabSwitchContentPadding.calculateBottomPadding()
                            )
                        ) { aboutContent(aboutModel, selfUpdates) }
                    } else null
                ),
                selectedIndex = selectedTab.value.ordinal,
                onSelectTab = { index, eventGenerator ->
                    selectedTab.value = SettingsTabs.entries[index]
                    model.onTabSwitch(
                        selectedTab = if (index == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT,
                        mouseEventGenerator = eventGenerator.toFusUIGenerator()
                    )
                }
            )
        },
        contentPadding = PaddingValues(0.unit),
        expandedSelectedTab = false
    )

    // Keyed on Unit, so the effect runs once per entry into composition; clearing the field on
    // dispose keeps the next visit from highlighting it again.
    DisposableEffect(Unit) {
        onDispose {
            highlightedField.value = FormFields.None
        }
    }
}

/**
 * Draws a view separator inset by the app horizontal padding on both sides while keeping the
 * separator's default top and bottom padding.
 */
@Composable
internal fun AccountDelimiter() {
    ViewDelimiter(
        PaddingValues(
            start = APP_HORIZONTAL_PADDING,
            top = ViewDelimiterDefaultPadding.calculateTopPadding(),
            end = APP_HORIZONTAL_PADDING,
            bottom = ViewDelimiterDefaultPadding.calculateBottomPadding()
        )
    )
}
