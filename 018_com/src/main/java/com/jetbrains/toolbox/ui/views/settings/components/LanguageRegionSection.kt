/*
 * Renders the language and region controls of the appearance settings as two stacked form fields.
 * Displayed values come from the state, and each selection is passed to the model's setLanguage or
 * setRegion. The layout direction, URI handler and translator are read from composition locals. A
 * help popup fades in only while the selected language is flagged as community-translated.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler

import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.ContextHelpSize as contextHelpSize
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * Language and region setting section
 */
@Composable
fun LanguageRegionSection(
    state: SettingsViewState.Appearance,
    model: SettingsViewModel.Appearance
) {
    // calculateStartPadding needs this to resolve "start" correctly for left-to-right and
    // right-to-left layouts.
    val layoutDirection = LocalLayoutDirection.current
    val uriHandler = LocalUriHandler.current
    val i18n = LocalI18n.current
    // Top padding is zeroed, and the start padding is reused for the end so both sides stay
    // symmetric.
    Field(
        paddings = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            bottom = DefaultFieldPaddings.calculateBottomPadding()
        )
    ) {
        // The fixed height equal to the help icon size keeps the row from changing height when the
        // help fades in or out.
        HorizontalZebra(
            spacing = 1.unit,
            Modifier.height(contextHelpSize),
            Alignment.CenterVertically
        ) {
            Label(i18n.tr("Language:"))
            LanguageSelect(
                state.supportedLanguages,
                state.language,
                onSelect = model::setLanguage
            )

            // Community translations get an extra hint with a link to reach out
            FastFadeInOut(visible = state.language.isCommunity) {
                ContextHelp(
                    message = i18n.tr("More on community-driven translations"),
                ) {
                    // The whole string, markup tags included, is the translation key, so
                    // translations must keep the url tags for the link to work.
                    val text =
                        i18n.tr("The translation into this language is supported by the Toolbox App user community. Untranslated interface text appears in English. If you encounter errors, inconsistencies, or would like to help the community with this translation, please [url]https://youtrack.jetbrains.com/issue/TBX-8334|reach out[/url] to us.")
                    // Clicks on tagged links are forwarded to the platform URI handler.
                    TaggedText(text = text, onClick = uriHandler::openUri)
                }
            }
        }
    }

    // This field keeps the default paddings, so unlike the language field it has top padding.
    Field {
        HorizontalZebra(spacing = 1.unit, alignment = Alignment.CenterVertically) {
            // Baseline alignment lines up the label text with the select's text inside the
            // centered row.
            Label(
                i18n.tr("Region:"),
                modifier = Modifier.alignByBaseline()
            )
            RegionSelect(
                state.region,
                onSelect = model::setRegion
            )
        }
    }
}
