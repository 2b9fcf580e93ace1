/*
 * Builds the "Appearance and Behavior" settings section as a collapsible Compose form. The main
 * composable reads the current appearance state and passes each control's change to a method of
 * the appearance view model, so the result shows up in the state supplied on the next
 * recomposition. Rows for the start menu shortcut and the hotkey appear only when their state
 * value is non-null, and locked preferences are drawn disabled. The gradient row also depends on
 * the graphics API from the advanced settings, and the build quality row is driven by the
 * self-update state and model rather than the appearance model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration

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

import name.kropp.kotlinx.gettext.I18n

/**
 * Every control here is stateless: values come from state and changes go out through view model
 * callbacks, so no choice is stored in this composable. advancedSettingsState may be null, and
 * then the gradient row behaves as if software rendering were not in use.
 */
@Composable
fun AppearanceBehaviorSection(
    state: SettingsViewState.Appearance,
    model: SettingsViewModel.Appearance,
    advancedSettingsState: SettingsViewState.Advanced?,
    selfUpdateState: SelfUpdateViewState,
    selfUpdateModel: SelfUpdateViewModel,
    ) {
    val uriHandler = LocalUriHandler.current
    val i18n = LocalI18n.current
    CollapsibleSection(
        { Text(i18n.tr("Appearance and Behavior")) }, i18n.tr("Appearance and Behavior")
    ) {
        LanguageRegionSection(state, model)

        Field(
            description = {
                ThemeSelector(
                    selected = state.theme,
                    onChange = model::updateTheme,
                    localize = { it.localize(i18n) },
                )
            }
        ) {
            Text(i18n.tr("Theme"))
        }

        // The safe call turns a missing advanced state into a null graphicsApi, which
        // BackgroundEffectsField does not treat as software rendering.
        BackgroundEffectsField(
            backgroundEffects = state.backgroundEffects,
            graphicsApi = advancedSettingsState?.graphicsApi,
            onBackgroundEffectsChange = model::updateBackgroundEffects
        )

        // run only scopes checkboxLabel, so the same name can be declared again in the start menu
        // block below.
        run {
            val checkboxLabel = i18n.tr("Launch {{appName}} at system startup", "appName" to "Toolbox App")

            BooleanPreference(
                label = checkboxLabel,
                isOn = state.autostart,
                onChange = model::updateAutostart
            )
        }

        // The start menu row is shown only when startMenuShortcut is non-null; the unwrapped value
        // is the checkbox's current state.
        state.startMenuShortcut?.let { startMenuShortcut ->
            val checkboxLabel = i18n.tr("Add {{appName}} to Start Menu", "appName" to "Toolbox App")

            BooleanPreference(
                checkboxLabel,
                isOn = startMenuShortcut,
                onChange = model::updateStartMenuShortcut
            )
        }

        BooleanPreference(
            isOn = state.updateAppAutomatically.value,
            isEnabled = state.updateAppAutomatically.isLocked.not(),
            onChange = model::updateAppAutomatically,
            label = { modifier ->
            if (state.updateAppAutomatically.isServiceEnabled) {
                Text(
                    text = i18n.tr("Update {{appName}} automatically", "appName" to "Toolbox App"),
                    modifier = modifier
                )
            } else {
                Text(
                    text = buildAnnotatedString {
                        pushStyle(
                            SpanStyle(
                                textDecoration = TextDecoration.LineThrough,
                            )
                        )
                        append(i18n.tr("Update {{appName}} automatically", "appName" to "Toolbox App"))
                        // pop ends the line-through style, so the space and the warning appended
                        // afterwards are drawn without decoration.
                        pop()
                        append(" ")
                        append(
                            i18n.tr(
                                "Disabling the app updates can lead to unavailability of new major features and can prevent from installing emergency fixes for the newly discovered and, especially, security vulnerabilities.")
                        )
                    },
                    modifier = modifier
                )
            }
        })

        // The selected option is the one whose order equals the stored quality's order; if no
        // option matches, firstOrNull passes null as the selection.
        ToolQualitySetting(
            selfUpdateState.updateToOptions,
            selfUpdateState.updateToOptions.firstOrNull { it.order == state.updateQuality.order },
            selfUpdateModel::updateBuildQuality
        )

        BooleanPreference(
            isOn = state.anonymousStatistics.value,
            isEnabled = state.anonymousStatistics.isLocked.not(),
            onChange = model::updateAnonymousStatistics,
            label = {  modifier ->
                ClickableText(text = buildLinkedString {
                    text(i18n.tr("Send anonymous statistics to Toolbox App developers"))
                    // The link wraps the space and the word "details", and the onClick handler
                    // opens the same statistics page through the platform URI handler.
                    link("https://docs.example/statistics") {
                        text(" ")
                        text("details")
                    }
                }, onClick = {
                    uriHandler.openUri("https://docs.example/statistics")
                }, modifier = modifier)
            })

        // The shortcut input is shown only when a hotkey value exists in the state.
        state.hotkey?.let { hotkey ->
            HotkeyInput(
                hotkey,
                onChange = model::updateHotkey,
                label = i18n.tr("Global shortcut to open {{appName}}", "appName" to "Toolbox App")
            )
        }

        Field {
            Text(i18n.tr("Proxy"))
            ProxySettingView(
                override = state.proxySettings,
                onChange = model::updateProxy
            )
        }
    }
}

@Composable
private fun BackgroundEffectsField(
    backgroundEffects: BackgroundEffects,
    graphicsApi: GraphicsApi?,
    onBackgroundEffectsChange: (BackgroundEffects) -> Unit
) {
    val i18n = LocalI18n.current

    // Gradients cannot be rendered with the software graphics API
    val isSoftwareRendering = graphicsApi == GraphicsApi.Software
    // Under software rendering the checkbox is shown off and disabled whatever the stored value
    // is, for example a stored "on" with GraphicsApi.Software still displays unchecked.
    BooleanPreference(
        onChange = { onBackgroundEffectsChange(BackgroundEffects.of(it)) },
        isOn = !isSoftwareRendering && backgroundEffects.toBoolean(),
        isEnabled = !isSoftwareRendering,
        label = {
            Text(i18n.tr("Gradients on background"), modifier = it)
        }
    )
}

/**
 * The when covers the three Theme values without an else branch, so a new Theme value needs a
 * branch here before this compiles; ThemeSelector calls it to label each option.
 */
private fun Theme.localize(i18n: I18n): String {
    return when(this) {
        Theme.System -> i18n.tr("System")
        Theme.Light -> i18n.tr("Light")
        Theme.Dark -> i18n.tr("Dark")
    }
}
