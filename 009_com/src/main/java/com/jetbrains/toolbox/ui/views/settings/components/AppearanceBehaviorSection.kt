/*
 * Renders the language, theme, startup, update, statistics and global shortcut settings as one
 * composable section. Each control reads a snapshot of `settingsManager.settings` collected as
 * Compose state. Each change calls `update` on that flow with a copied settings object, and the
 * collected state then recomposes the section with the stored value. The language selector logs a
 * usage event before it stores the choice. The update quality group appears only when the passed
 * `UpdateInfo` has more than one level, and the shortcut input is left out on Linux Wayland.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalThemeManager
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.DefaultDropdownMenuMaxHeight as defaultDropdownMenuMaxHeight
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

import kotlinx.coroutines.flow.update

@Composable
fun AppearanceBehaviorSection(updates: UpdateInfo) {
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val layoutDirection = LocalLayoutDirection.current
    val i18n = LocalI18n.current
    val themeManager = LocalThemeManager.current
    val osIntegrationManager = LocalOsIntegration.current

    // Every value the flow emits becomes the new `settings.value`, so each control below shows
    // what was last written by any of the `update` calls in this section.
    val settings = settingsManager.settings.collectAsState()

    // The end padding reuses the start value computed for the current layout direction, and the
    // top padding is zero, unlike the default field paddings used elsewhere.
    Field(
        paddings = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            bottom = DefaultFieldPaddings.calculateBottomPadding()),
        control = {
            val items = settings.value.supportedLanguages
                    .map {
                        // Community languages get a tooltip built from the translated template
                        // with the title inserted, for example "Name by community"; other
                        // languages use the bare title.
                        val text =
                            if (it.isCommunity())
                                i18n.tr("{{languageName}} by community", "languageName" to it.title)
                            else
                                it.title
                        // The content lambda is told whether it is drawing the selected entry.
                        // When `selected` is true, only the title is drawn; otherwise a row at
                        // least 200 dp wide holds the title and, for community languages, a
                        // secondary tag.
                        SelectItem(
                            it,
                            tooltipText = text
                        ) { selected ->
                            val itemTextColor =
                                if (it.isInternal())
                                    // Internal languages are drawn in the warning colour in both
                                    // the selected and list forms; every other language keeps the
                                    // current text style colour.
                                    WARNING_TEXT_COLOR.current
                                else
                                    LocalTextStyle.current.color
                            if (selected) {
                                Text(it.title, color = itemTextColor)
                            } else {
                                Row(
                                    modifier = Modifier.widthIn(min = 200.dp)
                                ) {
                                    // `weight(1F)` makes the title take the remaining row width,
                                    // which pushes the community tag to the end. Baseline
                                    // alignment keeps the title and the tag on one text line.
                                    Text(
                                        it.title,
                                        Modifier.alignByBaseline().weight(1F),
                                        color = itemTextColor
                                    )

                                    if (it.isCommunity()) {
                                        Spacer(Modifier.width(2.unit))
                                        SecondaryText(i18n.tr("community"), Modifier.alignByBaseline())
                                    }
                                }
                            }
                        }
                    }
            VerticalZebra(1.5.unit) {
                HorizontalZebra(1.unit) {
                    // On selection the statistics event is logged first and then the language is
                    // stored. A failure inside the logger would therefore stop the setting from
                    // changing.
                    Select(
                        items,
                        selectedItem = settings.value.ui.language,
                        onSelected = {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                                action = FusEnums.UIAction.CHANGE_LANGUAGE
                                generator = FusEnums.UIGenerator.MOUSE
                                // The event records the language as its `toString()` form, not its
                                // title.
                                language = it.toString()
                            }
                            settingsManager.settings.update { s ->
                                s.copy(
                                    ui = s.ui.copy(
                                        language = it
                                    )
                                )
                            }
                        },
                        maxHeight = defaultDropdownMenuMaxHeight
                    )

                    // The help link follows the stored language, not the item under the pointer.
                    // It fades in only after a community language has been written back through
                    // `onSelected`.
                    FastFadeInOut(visible = settings.value.ui.language.isCommunity()) {
                        ContextHelp(i18n.tr("More on community-driven translations")) {
                            // The tagged text carries one link; a click passes its target to the
                            // OS integration manager to open.
                            TaggedText(
                                i18n.tr(
                                    "Localization for this language is supported by the {{appName}} user community. "
                                            + "Untranslated interface text appears in English. You may encounter other errors and inconsistencies. "
                                            + "If you'd like to help the community with this translation, you're more than welcome to [url]https://youtrack.jetbrains.com/issue/TBX-8334|join[/url]",
                                    "appName" to "Toolbox App"
                                ),
                                onUrlClick = {
                                    osIntegrationManager.openUrl(it)
                                }
                            )
                        }
                    }
                }
                // This switch sits inside the language field with zero padding. It only flips
                // `tools.localizeTools` and leaves the UI language unchanged.
                BooleanPreference(
                    label = i18n.tr("Use the same language for all tools"),
                    isOn = settings.value.tools.localizeTools,
                    onChange = {
                        settingsManager.settings.update { s -> s.copy(tools = s.tools.copy(localizeTools = it)) }
                    },
                    paddings = PaddingValues(0.dp)
                )
            }
        },
        verticalAlignment = Alignment.Top) {
        Label(i18n.tr("Language:"))
    }

    // The theme field uses the default field paddings and a top-level label, unlike the language
    // field above.
    Field(
        control = {
            ToggleButtonGroup(
                settings.value.ui.theme,
                buildList {
                    add(ToggleButtonItem(Theme.Light, i18n.tr("Light")))
                    // The System option is added only when the theme manager reports support, so
                    // the group has either two or three buttons, always with Light first and Dark
                    // last.
                    if (themeManager.isSystemThemeSupported()) {
                        add(ToggleButtonItem(Theme.System, i18n.tr("System")))
                    }
                    add(ToggleButtonItem(Theme.Dark, i18n.tr("Dark")))
                },
                onSelected = {
                    settingsManager.settings.update { s -> s.copy(ui = s.ui.copy(theme = it)) }
                }
            )
        },
    ) {
        Label(i18n.tr("Theme:"))
    }

    // The autostart flag is written directly at the top level of the settings copy.
    BooleanPreference(i18n.tr("Launch {{appName}} at system startup", "appName" to "Toolbox App"), settings.value.autostart, {
        settingsManager.settings.update { s -> s.copy(autostart = it) }
    })

    // Only `update.installAutomatically` changes here; the update filter is kept as it is.
    BooleanPreference(i18n.tr("Update {{appName}} automatically", "appName" to "Toolbox App"), settings.value.update.installAutomatically, {
        settingsManager.settings.update { s -> s.copy(update = s.update.copy(installAutomatically = it)) }
    })

    // With one level or none there is nothing to choose, so the whole update-channel field is
    // skipped.
    if (updates.filter.levels.size > 1) {
        // The stored quality is matched to the offered levels by `order`, not by equality. If no
        // level has the same order, `firstOrNull` yields null and no radio button is shown as
        // selected.
        val selectedIndex = settings.value.update.filter.quality

        Field(
            label = { Label(i18n.tr("Update to")) }) {
            // The last level in the list is treated as the one to warn about. Only items whose
            // order equals its order get the warning colour, and the others pass null so the
            // default colour is used.
            val warnQuality = updates.filter.levels.last()

            // Names and descriptions of the levels are passed through translation. The clicked
            // level object from `updates` is stored whole as the filter quality, nested through
            // two `copy` calls.
            RadioButtonGroup(
                updates.filter.levels.map {
                    val color = if (it.order == warnQuality.order) {
                        WARNING_TEXT_COLOR.current
                    } else {
                        null
                    }
                    RadioItem(
                        i18n.tr(it.name),
                        it,
                        i18n.tr(it.description),
                        color
                    )
                },
                selected = updates.filter.levels.firstOrNull { it.order == selectedIndex.order },
                modifier = Modifier.padding(start = 20.dp)
            ) { quality ->
                settingsManager.settings.update { s ->
                    s.copy(
                        update = s.update.copy(
                            filter = s.update.filter.copy(
                                quality = quality
                            )
                        )
                    )
                }
            }
        }
    }

    // The toggle writes `statistics.enabled`. The help panel swaps the body1 style for body2, so
    // the HTML text renders in the smaller body style.
    BooleanPreference(i18n.tr("Send anonymous usage statistics to JetBrains"), settings.value.statistics.enabled,
        {
            settingsManager.settings.update { s -> s.copy(statistics = s.statistics.copy(enabled = it)) }
        },
        helpTitle = i18n.tr("More on sending of anonymous usage statistics to JetBrains"),
        help = {
            MaterialTheme(
                typography = MaterialTheme.typography.copy(
                    body1 = MaterialTheme.typography.body2,
                )) {
                // The translated paragraph is joined with an untranslated anchor tag and a
                // separately translated link label before the whole string is handed to the HTML
                // view.
                SimpleHtmlView(i18n.tr(
                    "We are asking for your permission to send feature usage statistics to us. "
                            +"This data is anonymous and does not contain your personal information. "
                            +"JetBrains collects it only for internal use and will never share it with a third party. "
                            +"For additional details please see our ") +
                        " <a href=\"https://www.vendor.example/company/privacy.html\">" +
                        i18n.tr("privacy policy") + "</a>"
                )
            }
        })

    // Under Linux Wayland no shortcut input is rendered at all, so the stored hotkey cannot be
    // changed from this section there.
    if (!OS.isLinuxWayland()) {
        HotkeyInput(
            settings.value.ui.hotkey,
            onValueChange = { hotkeySetting -> settingsManager.settings.update { s -> s.copy(ui = s.ui.copy(hotkey = hotkeySetting)) } },
            label = i18n.tr("Global shortcut to open {{appName}}", "appName" to "Toolbox App")
        )
    }
}
