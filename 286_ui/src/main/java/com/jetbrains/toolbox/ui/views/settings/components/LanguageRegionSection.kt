/*
 * Renders the language and region pickers of the appearance settings, either stacked in two form
 * fields or side by side in one row. Both layouts reuse the same private selectors. These read the
 * language list, the current language and the region from the view state, and report changes to
 * the view model through its languageChanged and regionChanged callbacks.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.ContextHelpSize as contextHelpSize
import org.jetbrains.crystal.layout.SpacedRow

@Composable
internal fun LanguageRegionSection(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance) {
  val layoutDirection = LocalLayoutDirection.current
  // PaddingValues takes start, top, end and bottom, so this reuses the default start padding for
  // both sides, sets the top to zero and keeps the default bottom. The region field below keeps
  // Field's own defaults.
  Field(paddings = PaddingValues(DefaultFieldPaddings.calculateStartPadding(layoutDirection),
    0.unit,
    DefaultFieldPaddings.calculateStartPadding(layoutDirection),
    DefaultFieldPaddings.calculateBottomPadding())) {
    LanguageSelector(state, model)
  }
  Field {
    RegionSelector(state, model)
  }
}

@Composable
fun LanguageRegionRow(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance) {
  SpacedRow(
    spacing = 2.5.unit,
    alignment = Alignment.CenterVertically
  ) {
    LanguageSelector(state, model)
    RegionSelector(state, model)
  }
}


@Composable
private fun LanguageSelector(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance) {
  val uriHandler = LocalUriHandler.current
  val i18n = LocalI18n.current

  // Fixing the row height to the help icon size keeps the row from changing height when the icon
  // fades in or out.
  SpacedRow(
    spacing = 1.unit,
    modifier = Modifier.height(contextHelpSize),
    alignment = Alignment.CenterVertically
  ) {

    Label(i18n.tr("Language:"))

    LanguageSelect(
      supportedLanguages = state.supportedLanguages,
      language = state.language,
      onLanguageChanged = remember(model) { model::languageChanged },
    )

    // The help icon shows only while the selected language is flagged as community-driven, and
    // fades out after switching to any other language.
    FastFadeInOut(state.language.isCommunity) {
      ContextHelp(i18n.tr("More on community-driven translations")) {
        // Tagged links in this text open through the platform URI handler.
        TaggedText(i18n.tr("The translation into this language is supported by the Toolbox App user community. Untranslated interface text appears in English. If you encounter errors, inconsistencies, or would like to help the community with this translation, please [url]https://youtrack.jetbrains.com/issue/TBX-8334|reach out[/url] to us."),
          onLinkClicked = remember(uriHandler) { uriHandler::openUri })
      }
    }
  }
}


@Composable
private fun RegionSelector(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance) {
  val i18n = LocalI18n.current

  SpacedRow(
    spacing = 1.unit,
    alignment = Alignment.CenterVertically) {

    // Baseline alignment lines the label's text up with the baseline of the select beside it.
    Label(i18n.tr("Region:"), modifier = Modifier.alignByBaseline())

    RegionSelect(
      region = state.region,
      onRegionChanged = remember(model) { model::regionChanged },
    )
  }
}
