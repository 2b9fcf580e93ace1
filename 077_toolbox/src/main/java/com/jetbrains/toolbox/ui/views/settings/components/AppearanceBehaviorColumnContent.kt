/*
 * Renders the language and tool-localization part of a settings column as a composable extension
 * on ColumnScope. It reads current values from the settings State and writes every change through
 * settingsManager.settings with update, copying only the nested field that changed. A language
 * change is logged as a statistics event before it is written. A help note fades in only while the
 * selected language is community-driven, and its tagged link opens through the given UriHandler.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import kotlinx.coroutines.flow.update
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.DefaultDropdownMenuMaxHeight as defaultDropdownMenuMaxHeight
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * Takes everything the composable needs as constructor fields, so invoke has no parameters; items
 * is the fixed list offered by the language dropdown.
 */
class AppearanceBehaviorColumnContent(
    private val i18n: I18n,
    private val settings: State<SelfSettings>,
    private val items: List<SelectItem<UILanguage>>,
    private val statisticsManager: StatisticsManager,
    private val settingsManager: SettingsManager,
    private val uriHandler: UriHandler
) {

    /**
     * Reading settings.value inside this function subscribes it to the State, so it recomposes
     * after an update changes the stored settings.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        HorizontalZebra(spaceBetween = 1.unit) {
            Select(
                items,
                settings.value.ui.language,
                onSelect = { selected ->
                    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                        // The event records a mouse-driven language change and carries the chosen
                        // language in its string form.
                        action = FusEnums.UIAction.CHANGE_LANGUAGE
                        generator = FusEnums.UIGenerator.MOUSE
                        language = selected.toString()
                    }
                    settingsManager.settings.update {
                        // update applies the lambda to the current value as it is at write time,
                        // so the nested copy keeps every other ui and settings field unchanged.
                        it.copy(ui = it.ui.copy(language = selected))
                    }
                },
                maxHeight = defaultDropdownMenuMaxHeight
            )
            // Visibility follows isCommunity on the language currently shown, so the note appears
            // or hides on the recomposition after a selection.
            FastFadeInOut(settings.value.ui.language.isCommunity) {
                ContextHelp(text = i18n.tr("More on community-driven translations")) {
                    // The tagged segment of the text becomes clickable, and its value is passed to
                    // uriHandler.openUri.
                    TaggedText(
                        text = i18n.tr(
                            "Localization for this language is supported by the {{appName}} user community. " +
                                    "Untranslated interface text appears in English. You may encounter other errors and " +
                                    "inconsistencies. If you'd like to help the community with this translation, " +
                                    "you're more than welcome to " +
                                    "[url]https://youtrack.jetbrains.com/issue/TBX-8334|join[/url]",
                            "appName" to "Toolbox App"
                        ),
                        onTagClick = uriHandler::openUri
                    )
                }
            }
        }
        // Sits below the zebra row rather than inside it, and writes localizeTools the same way
        // the select writes language.
        BooleanPreference(
            label = i18n.tr("Use the same language for all tools"),
            value = settings.value.tools.localizeTools,
            onChange = { localize ->
                settingsManager.settings.update {
                    it.copy(tools = it.tools.copy(localizeTools = localize))
                }
            },
            contentPadding = PaddingValues(0.dp)
        )
    }
}
