/*
 * Builds the collapsible "Appearance and Behavior" settings block in Compose. Each row reads one
 * value from the immutable view-state objects passed in and sends user changes back through a
 * matching view-model method reference, so the UI never changes state itself. The appearance state
 * and model drive most rows, and the self-update pair drives the update-channel picker. The
 * optional advanced state only supplies the graphics API, which decides whether the
 * background-gradient toggle can be used. Method references are wrapped in remember, keyed on
 * their owning model, so callbacks are rebuilt only when that model instance changes.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
import com.jetbrains.toolbox.ui.views.ToolQualitySetting
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.TextWithContextHelp
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import com.jetbrains.toolbox.ui.views.onboarding.ListItemWithCheckmark

@Composable
fun AppearanceBehaviorSection(
    state: SettingsViewState.Appearance,
    model: SettingsViewModel.Appearance,
    advancedSettingsState: SettingsViewState.Advanced?,
    selfUpdateState: SelfUpdateViewState,
    selfUpdateModel: SelfUpdateViewModel,
) {
    // Captured so the privacy-policy link in the statistics help text opens through the platform
    // URI handler; the remembered openUri reference is rebuilt only if the handler changes.
    val uriHandler = LocalUriHandler.current
    val i18n = LocalI18n.current

    // The translated title is passed twice: once as composable header content and once as a plain
    // string.
    CollapsibleSection(
        { Text(i18n.tr("Appearance and Behavior")) },
        i18n.tr("Appearance and Behavior"),
    ) {
        LanguageRegionSection(state = state, model = model)

        Field(
            input = {
                ToggleButtonGroup(
                    selected = state.theme,
                    options = state.availableThemes.map { ToggleButtonItem(it, it.localize(i18n)) },
                    onSelect = remember(model) { model::onThemeSelected }
                )
            },
            inputLabel = { Label(i18n.tr("Theme:")) },
        )

        val backgroundEffects = state.backgroundEffects
        // Null when no advanced state is supplied; BackgroundEffectsField then keeps the toggle
        // enabled and shows the stored setting.
        val graphicsApi = advancedSettingsState?.graphicsApi
        val onBackgroundEffectsChanged = remember(model) { model::onBackgroundEffectsChange }
        BackgroundEffectsField(
            backgroundEffects = backgroundEffects,
            graphicsApi = graphicsApi,
            onBackgroundEffectsChange = onBackgroundEffectsChanged,
        )

        BooleanPreference(
            label = i18n.tr("Launch {{appName}} at system startup", "appName" to "Toolbox App"),
            value = state.autostart,
            onValueChange = remember(model) { model::onAutostartChange },
        )

        // The start-menu row is composed only when the state carries a non-null value; null hides
        // the row entirely rather than showing it as off.
        state.startMenuShortcut?.let {
            BooleanPreference(
                label = i18n.tr("Add {{appName}} to Start Menu", "appName" to "Toolbox App"),
                value = it,
                onValueChange = remember(model) { model::onStartMenuShortcutChange }
            )
        }

        BooleanPreference(
            label = {
                TextWithContextHelp(
                    text = i18n.tr("Update {{appName}} automatically", "appName" to "Toolbox App"),
                    learnMoreLabel = i18n.tr("More on the restricted status"),
                    modifier = it,
                    restrictedContextHelp = if (state.updateAppAutomatically.isLocked()) {
                        { RestrictedStatusContextHelp() }
                    } else null,
                )
            },
            value = state.updateAppAutomatically.value,
            isEnabled = !state.updateAppAutomatically.isLocked(),
            onValueChange = remember(model) { model::onUpdateAppAutomaticallyChange },
        )

        // The update-channel picker is driven by the self-update state and model rather than the
        // appearance ones, so its remembered callback is keyed on selfUpdateModel.
        ToolQualitySetting(
            updateToOptions = selfUpdateState.updateToOptions,
            selectedOption = selfUpdateState.selectedUpdateToOption,
            onUpdateToOptionSelected = remember(selfUpdateModel) { selfUpdateModel::onUpdateToOptionSelected },
        )

        // Follows the same locked pattern as automatic updates and adds context help that is
        // always present, whose tagged link opens through the remembered uriHandler.
        BooleanPreference(
            label = {
                TextWithContextHelp(
                    text = i18n.tr("Send anonymous usage statistics to JetBrains"),
                    learnLabel = i18n.tr("More on sending the anonymous usage statistics to JetBrains"),
                    learnMoreLabel = i18n.tr("More on the restricted status"),
                    modifier = it,
                    contextHelp = {
                        TaggedText(
                            text = i18n.tr("We would like to request your permission to send anonymous feature usage statistics. This data does not contain any personal information and is collected by JetBrains solely for internal use. For additional information, please see our [url]https://www.jetbrains.com/company/privacy.html|privacy policy[/url]."),
                            onOpenUri = remember(uriHandler) { uriHandler::openUri },
                        )
                    },
                    restrictedContextHelp = if (state.anonymousStatistics.isLocked()) {
                        { RestrictedStatusContextHelp() }
                    } else null,
                )
            },
            value = state.anonymousStatistics.value,
            isEnabled = !state.anonymousStatistics.isLocked(),
            onValueChange = remember(model) { model::onAnonymousStatisticsChange },
        )

        HotkeyInput(
            hotkey = state.hotkey,
            label = i18n.tr("Global shortcut to open {{appName}}", "appName" to "Toolbox App"),
            onHotkeyChange = remember(model) { model::onHotkeyChange },
        )

        Field(
            inputLabel = {
                HorizontalZebra(1.unit) {
                    Label(i18n.tr("Zoom:"))
                    Select(
                        modifier = Modifier.widthIn(max = 13.unit),
                        items = state.availableScales.map { scale ->
                            val percent = (scale * 100).toInt()
                            SelectItem(
                                data = scale,
                                accessibleContent = i18n.tr("Zoom to {{scale}}%", "scale" to percent.toString())
                            ) {
                                // The Boolean passed to the content lambda picks between plain
                                // percentage text and a list entry with a checkmark, as used in
                                // the dropdown.
                                if (it) {
                                    Text("$percent%")
                                } else {
                                    // Dropdown entries mark the currently applied scale with a checkmark.
                                    ListItemWithCheckmark(
                                        text = "$percent%",
                                        isSelected = state.scale == scale
                                    )
                                }
                            }
                        },
                        state = state.scale,
                        onStateChange = remember(model) { model::onScaleSelected },
                    )
                }
            }
        )
    }

}

/**
 * The when has no else branch, so it must cover every Theme value; adding a theme fails to compile
 * until it gets a label here.
 */
private fun Theme.localize(i18n: I18n): String {
    return when (this) {
        Theme.System -> i18n.tr("System")
        Theme.Light -> i18n.tr("Light")
        Theme.Dark -> i18n.tr("Dark")
    }
}

@Composable
private fun BackgroundEffectsField(
    backgroundEffects: BackgroundEffects,
    graphicsApi: GraphicsApi?,
    onBackgroundEffectsChange: (BackgroundEffects) -> Unit,
) {
    val i18n = LocalI18n.current
    // Background gradients are turned off and locked while software rendering is used.
    BooleanPreference(
        label = {
            Text(i18n.tr("Gradients on background"), modifier = it)
        },
        value = when (graphicsApi) {
            // Software forces the displayed value to false and leaves the stored setting
            // unchanged; any other API, including null, shows backgroundEffects.toBoolean().
            GraphicsApi.Software -> false
            else -> backgroundEffects.toBoolean()
        },
        isEnabled = graphicsApi != GraphicsApi.Software,
        onValueChange = remember(onBackgroundEffectsChange) { str -> onBackgroundEffectsChange(BackgroundEffects.of(str)) },
    )
}
