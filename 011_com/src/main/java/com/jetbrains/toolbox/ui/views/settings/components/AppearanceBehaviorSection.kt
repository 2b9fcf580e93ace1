/*
 * Renders the appearance and behaviour settings as one collapsible section of form controls,
 * driven by a settings view state and a self-update view state. Each control reads its current
 * value from a state object and passes user changes to a method reference on the matching view
 * model. The composable keeps no state of its own, so a change shows only once the caller
 * recomposes with an updated state. The auto-update and statistics preferences share a lock
 * pattern: the inverted lock flag goes in as the control's second argument, and a second help
 * popup appears only while locked. Nullable fields and the update-channel group are shown only
 * when they have something to offer.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
import com.jetbrains.toolbox.ui.views.QualityLabel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TextWithContextHelp
import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun AppearanceBehaviorSection(
        state: SettingsViewState.Appearance,
        model: SettingsViewModel.Appearance,
        selfUpdateState: SelfUpdateViewState,
        selfUpdateModel: SelfUpdateViewModel
) {
    // Read here during composition so that the plain URL-click callback in the statistics help can
    // use the handler later.
    val uriHandler = LocalUriHandler.current
    val i18n = LocalI18n.current
    // All labels are translated once per composition before the section is built; the pair
    // arguments fill the {{appName}} placeholders in the templates.
    val themeTranslation = i18n.tr("Theme:")
    val onUseBackgroundEffectsTranslation = i18n.tr("Use background effects")
    val onRunAtSystemStartupTranslation = i18n.tr("Launch {{appName}} at system startup", "appName" to "Toolbox App")
    val startMenuShortcutTranslation = i18n.tr("Add {{appName}} to Start Menu", "appName" to "Toolbox App")
    val onOpenToolboxAppTranslation = i18n.tr("Global shortcut to open {{appName}}", "appName" to "Toolbox App")
    val onAlwaysUpdateTranslation = i18n.tr("Update {{appName}} automatically", "appName" to "Toolbox App")
    val onMoreAboutRestrictedStatusTranslation = i18n.tr("More on the restricted status")
    val onAllowSendingStatisticsTranslation = i18n.tr("Send anonymous usage statistics to JetBrains")
    val onMoreAboutAnonymousSendingTranslation = i18n.tr("More on sending the anonymous usage statistics to JetBrains")
    val onUpdateToTranslation = i18n.tr("Update to")

    CollapsibleSection(i18n.tr("Appearance and Behaviour")) {
        Field(input = {
            ToggleButtonGroup(
                    selected = state.theme,
                    items = state.availableThemes.map {
                        // Each theme gets its translated label from the private localize
                        // extension, while the raw Theme value is what gets compared with
                        // state.theme and sent to onThemeChange.
                        ToggleButtonItem(value = it, label = it.localize(i18n))
                    },
                    onChange = model::onThemeChange
            )
        }) {
            Label(themeTranslation)
        }

        BooleanPreference(onUseBackgroundEffectsTranslation,
                value = state.backgroundEffects,
                onValueChange = model::onBackgroundEffectsChange
        )
        BooleanPreference(onRunAtSystemStartupTranslation,
                value = state.autostart,
                onValueChange = model::onAutostartChange
        )

        // A null startMenuShortcut leaves out the whole row rather than showing a disabled toggle.
        state.startMenuShortcut?.let {
            BooleanPreference(startMenuShortcutTranslation,
                    value = it,
                    onValueChange = model::onStartMenuShortcutChange
            )
        }

        // Arguments are positional: current value, then the negated lock flag, then the change
        // handler. The `it` given to labelContent is passed on as characteristicsModifier. The
        // restriction popup is built only when locked; otherwise null is passed.
        BooleanPreference(state.updateAppAutomatically.value,
                !state.updateAppAutomatically.isLocked,
                model::onUpdateAppAutomaticallyChange,
                labelContent = {
                    TextWithContextHelp(
                            text = onAlwaysUpdateTranslation,
                            secondContextHelp = onMoreAboutRestrictedStatusTranslation,
                            characteristicsModifier = it,
                            secondContextHelpHtml = if (state.updateAppAutomatically.isLocked) {
                                { Text(LocalI18n.current.tr("This setting is restricted by your organization")) }
                            } else null
                    )
                }
        )

        val updateToOptions = selfUpdateState.updateToOptions
        // With zero or one option there is nothing to choose, so the label and radio group are not
        // rendered at all.
        if (updateToOptions.size > 1) {
            Field(label = { Label(onUpdateToTranslation) }) {
                val lastItem = updateToOptions.last()
                // The last option is highlighted as a warning
                val options = updateToOptions.map {
                    // The highlight compares order values, not identity, so any option whose order
                    // equals the last option's order turns yellow. With orders 0, 1, 2, only order
                    // 2 is highlighted, and every other option keeps the current content color.
                    RadioItem(it, text = { Text(i18n.tr(it.description), color = if (it.order == lastItem.order) CrystalPalette.Statuses.yellow.current else LocalContentColor.current) }) {
                        QualityLabel(i18n.tr(it.text), it.avoidBetterQualities)
                    }
                }

                // The selected item is the first option whose order equals
                // state.updateQuality.order. If none matches, null is passed and no radio button
                // is marked. A selection goes to selfUpdateModel, not the settings model.
                RadioButtonGroup(options, modifier = Modifier.padding(start = 20.dp), selected = updateToOptions.firstOrNull { it.order == state.updateQuality.order }, onChange = selfUpdateModel::changeUpdateTo)
            }
        }

        // Same lock handling as the auto-update row, plus an always-present first help popup. Its
        // translated text carries [url] tags that TaggedText turns into links, which open through
        // the captured uriHandler.
        BooleanPreference(state.anonymousStatistics.value,
                !state.anonymousStatistics.isLocked,
                model::onAnonymousStatisticsChange,
                labelContent = {
                    TextWithContextHelp(
                            text = onAllowSendingStatisticsTranslation,
                            contextHelp = onMoreAboutAnonymousSendingTranslation,
                            contextHelpHtml = {
                                val translation = i18n.tr(
                                        "We would like to request your permission to send anonymous feature usage statistics. This data does not contain any personal " +
                                                "information and is collected by JetBrains solely for internal use. For additional information, please see our [url]https://www.jetbrains.com/company/privacy.html|privacy policy[/url].")
                                TaggedText(translation, onUrlClick = {
                                    uriHandler.openUri(it)
                                })
                            },
                            secondContextHelp = onMoreAboutRestrictedStatusTranslation,
                            characteristicsModifier = it,
                            secondContextHelpHtml = if (state.anonymousStatistics.isLocked) {
                                { Text(LocalI18n.current.tr("This setting is restricted by your organization")) }
                            } else null
                    )
                }
        )

        // The global shortcut input is shown only when a hotkey value exists; a null hotkey omits
        // it.
        state.hotkey?.let {
            HotkeyInput(it, model::onHotkeyValueChanged, label = onOpenToolboxAppTranslation)
        }
    }
}

/**
 * The when has no else branch, so it must cover every Theme case; adding a theme without a branch
 * here will not compile.
 */
private fun Theme.localize(i18n: I18n) = when (this) {
    Theme.System -> i18n.tr("System")
    Theme.Light -> i18n.tr("Light")
    Theme.Dark -> i18n.tr("Dark")
}
