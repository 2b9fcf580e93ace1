package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem

/**
 * A select of [supportedLanguages] showing [selectedLanguage]; the select's anchor draws the
 * selected language with [selectedDecoration], the list draws each language's title.
 */
@Composable
fun LanguageSelect(
  supportedLanguages: List<UILanguage>,
  selectedLanguage: UILanguage,
  onLanguageSelect: (UILanguage) -> Unit,
  selectedDecoration: @Composable (UILanguage) -> Unit = { Text(it.title) },
) {
  Select(
    items = supportedLanguages.map { language ->
      SelectItem(language, accessibleContent = language.title) { inAnchor ->
        if (inAnchor) selectedDecoration(language) else Text(language.title)
      }
    },
    selectedValue = selectedLanguage,
    onSelectedChange = onLanguageSelect,
  )
}

/**
 * A select of every [UIRegion] showing [selectedRegion]; the select's anchor draws the selected
 * region with [selectedDecoration], the list draws each region's localized title.
 */
@Composable
fun RegionSelect(
  selectedRegion: UIRegion,
  onRegionSelect: (UIRegion) -> Unit,
  selectedDecoration: @Composable (UIRegion) -> Unit = { Text(it.title.localize(LocalI18n.current)) },
) {
  val i18n = LocalI18n.current
  Select(
    items = UIRegion.entries.map { region ->
      val title = region.title.localize(i18n)
      SelectItem(region, accessibleContent = title) { inAnchor ->
        if (inAnchor) selectedDecoration(region) else Text(title)
      }
    },
    selectedValue = selectedRegion,
    onSelectedChange = onRegionSelect,
  )
}
