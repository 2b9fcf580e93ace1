/*
 * Renders the appearance and behavior settings as a column of form rows: language, theme,
 * autostart, auto-update, update channel, statistics and global shortcut. Every control reads the
 * settings snapshot collected once at the top. Each writes back through
 * settingsManager.settings.update with a copy that changes only its own nested field, which
 * recomposes the whole section from the new value. The update-channel row also depends on the
 * self-update view model's state and is shown only when it offers a real choice. The shortcut row
 * is left out on Wayland Linux.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalThemeManager
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import kotlinx.coroutines.flow.update
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
internal fun AppearanceBehaviorSection(
    updates: SelfUpdateViewModel
) {
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val layoutDirection = LocalLayoutDirection.current
    val i18n = LocalI18n.current
    val themeManager = LocalThemeManager.current
    val uriHandler = LocalUriHandler.current
    // The rows below read settings.value, so this subscription ties every row to the latest flow
    // value; an update from any onChecked or selection callback redraws them all.
    val settings = settingsManager.settings.collectAsState()

    // Top padding is zero and the label is top-aligned because the content is a multi-row zebra
    // list rather than a single control.
    Field(
        withContent = {
            val listOfItems = settings.value.supportedLanguages.map {
                // Community languages get their title wrapped in the translated "by community"
                // phrase; other languages show their title unchanged.
                SelectItem(
                    value = it,
                    content = languageItemContent(it, i18n),
                    text = (if (it.isCommunity)
                        i18n.tr("{{languageName}} by community", "languageName" to it.title)
                    else
                        it.title)
                )
            }
            VerticalZebra(
                spacing = 1.5.unit,
                content = verticalZebraContent(i18n, settings, listOfItems, statisticsManager, settingsManager, uriHandler),
            )
        },
        label = {
            Label(i18n.tr("Language:"))
        },
        padding = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            end = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            bottom = DefaultFieldPaddings.calculateBottomPadding()
        ),
        verticalAlignment = Alignment.Top,
    )

    // Writing through settings.ui.copy keeps the other ui fields, such as hotkey, untouched when
    // only the theme changes.
    Field(
        withContent = {
            val listOfItems = buildList {
                add(ToggleButtonItem(Theme.Light, i18n.tr("Light")))
                // The group holds Light, System, Dark in that order when system theme is
                // supported, and only Light and Dark otherwise.
                if (themeManager.isSystemThemeSupported) {
                    add(ToggleButtonItem(Theme.System, i18n.tr("System")))
                }
                add(ToggleButtonItem(Theme.Dark, i18n.tr("Dark")))
            }
            ToggleButtonGroup(
                items = listOfItems,
                selected = settings.value.ui.theme,
                onSelectionChanged = {
                    settingsManager.settings.update { settings ->
                        settings.copy(ui = settings.ui.copy(theme = it))
                    }
                }
            )
        },
        label = {
            Label(i18n.tr("Theme:"))
        }
    )

    // The app name is substituted into the translated template as a fixed string, so translators
    // see the placeholder rather than the name.
    BooleanPreference(i18n.tr("Launch {{appName}} at system startup", "appName" to "Toolbox App"),
        isChecked = settings.value.autostart,
        onChecked =
        { value ->
            settingsManager.settings.update { settings ->
                settings.copy(autostart = value)
            }
        }
    )

    // The nested update.copy preserves the channel filter that the radio group below relies on.
    BooleanPreference(i18n.tr("Update {{appName}} automatically", "appName" to "Toolbox App"),
        isChecked = settings.value.update.installAutomatically,
        onChecked =
        { value ->
            settingsManager.settings.update { settings ->
                settings.copy(update = settings.update.copy(installAutomatically = value))
            }
        }
    )

    // The options come from the self-update view model, not from settings, so this row can change
    // while the settings stay the same.
    val selfUpdateViewState = updates.state.collectAsState()
    val listOfUpdateOptions = selfUpdateViewState.value.updateToOptions
    // With zero or one option there is nothing to choose, so the row is hidden; for example, two
    // options produce two radio buttons.
    if (listOfUpdateOptions.size > 1) {
        val currentSelection = settings.value.update.filter.quality
        // The text sits in withLabel and the radio group in the label slot. The selected radio is
        // matched by order against the stored filter quality; if none matches, firstOrNull gives
        // null and nothing is selected.
        Field(
            withLabel = {
                Label(i18n.tr("Update to"))
            },
            label = {
                val warnQuality = listOfUpdateOptions.last()
                RadioButtonGroup(
                    options = listOfUpdateOptions.map {
                        // The last option in the list is handed to every title as the warning
                        // quality, so each title can be compared against that final entry.
                        RadioItem(item = it,
                            text = it.radioItemTitle(i18n, warnQuality),
                            description = it.radioItemDescription(i18n))
                    },
                    selectedItem = listOfUpdateOptions.firstOrNull { it.order == currentSelection.order },
                    selectionHandler = radioSelectionHandler(updates),
                    modifier = Modifier.padding(start = 20.dp)
                )
            }
        )
    }

    // The extra link text is drawn in a nested MaterialTheme whose body1 is swapped for body2, so
    // it renders smaller than the toggle label.
    BooleanPreference(i18n.tr("Send anonymous usage statistics to JetBrains"),
        isChecked = settings.value.statistics.enabled,
        onChecked =
        { value ->
            settingsManager.settings.update { settings ->
                settings.copy(statistics = settings.statistics.copy(enabled = value))
            }
        },
        additionalLabel = i18n.tr("More on sending of anonymous usage statistics to JetBrains"),
        additionalLabelContent = {
            // Render the additional label with the body2 text style
            MaterialTheme(
                typography = MaterialTheme.typography.copy(body1 = MaterialTheme.typography.body2),
                content = additionalLabelContent(i18n)
            )
        }
    )

    // On Wayland Linux the shortcut row is not rendered, and the stored hotkey stays as it was.
    if (!OS.isLinuxWayland) {
        HotkeyInput(
            hotkey = settings.value.ui.hotkey,
            onHotkeyChange = { newHotkey ->
                settingsManager.settings.update { settings ->
                    settings.copy(ui = settings.ui.copy(hotkey = newHotkey))
                }
            },
            label = i18n.tr("Global shortcut to open {{appName}}", "appName" to "Toolbox App")
        )
    }
}
