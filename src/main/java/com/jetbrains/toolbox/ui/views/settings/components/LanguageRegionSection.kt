/*
 * Lays out the appearance settings for picking interface language and region, either stacked in
 * two form fields or side by side in one row. Both layouts reuse the same two private selectors.
 * These read the current values from the state and report each pick through the model's change
 * callbacks, so the composables keep no state of their own.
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

import org.jetbrains.crystal.geometry.unit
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
import org.jetbrains.crystal.layout.SpacedRow

@Composable
fun LanguageRegionSection(
  state: SettingsViewState.Appearance,
  model: SettingsViewModel.Appearance,
) {
  val layoutDirection = LocalLayoutDirection.current
  // The first field gets no top padding and uses the start inset, resolved for the current layout
  // direction, on both sides. The second field keeps the default paddings.
  Field(
    paddings = PaddingValues(
      start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
      top = 0.unit,
      end = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
      bottom = DefaultFieldPaddings.calculateBottomPadding()
    )
  ) {
    LanguageSelector(state, model)
  }
  Field {
    RegionSelector(state, model)
  }
}

/**
 * Row variant of the section that places the same selectors horizontally, 2.5 units apart.
 */
@Composable
fun LanguageRegionRow(
  state: SettingsViewState.Appearance,
  model: SettingsViewModel.Appearance,
) = SpacedRow(
  2.5.unit,
  verticalAlignment = Alignment.CenterVertically
) {
  LanguageSelector(state, model)
  RegionSelector(state, model)
}

@Composable
private fun LanguageSelector(
  state: SettingsViewState.Appearance,
  model: SettingsViewModel.Appearance
) {
  val uriHandler = LocalUriHandler.current
  val i18n = LocalI18n.current

  // Pinning the height to the help icon size keeps the row the same height whether the help icon
  // is faded in or not.
  SpacedRow(
    1.unit,
    modifier = Modifier.height(contextHelpSize),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Label(i18n.tr("Language:"))
    LanguageSelect(state.supportedLanguages, state.language, model::onLanguageChange)
    // Help shows only while the selected language is community translated, so switching language
    // fades it in or out.
    FastFadeInOut(state.language.isCommunity) {
      ContextHelp(i18n.tr("More on community-driven translations")) {
        val htmlText = i18n.tr(
          "The translation into this language is supported by the Toolbox App user community. " +
            "Untranslated interface text appears in English. " +
            "If you encounter errors, inconsistencies, or would like to help the community with this translation, " +
            "please [url]https://youtrack.jetbrains.com/issue/TBX-8334|reach out[/url] to us."
        )
        // The translated text carries url tags, which become links opened through the platform URI
        // handler.
        TaggedText(
          text = htmlText,
          onLinkClick = uriHandler::openUri
        )
      }
    }
  }
}

@Composable
private fun RegionSelector(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance) {
  val i18n = LocalI18n.current

  SpacedRow(
    1.unit,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The label is aligned by its text baseline within the row instead of being centred like the
    // select.
    Label(
      text = i18n.tr("Region:"),
      modifier = Modifier.alignByBaseline()
    )
    RegionSelect(state.region, model::onRegionChange)
  }
}
