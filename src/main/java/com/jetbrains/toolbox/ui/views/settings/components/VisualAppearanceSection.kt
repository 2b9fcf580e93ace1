/*
 * Renders the appearance settings: a theme toggle group, a background gradient switch and a zoom
 * dropdown, stacked in one column. Each field reads its current value from the appearance view
 * state and sends user changes to the matching view model callback. Labels are translated through
 * the I18n taken from the composition. When the graphics API is Software, the gradient switch is
 * disabled and shown as off.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem
import org.jetbrains.crystal.layout.SpacedRow
import com.jetbrains.toolbox.ui.views.onboarding.ListItemWithCheckmark

@Composable
fun VisualAppearanceContent(
  state: SettingsViewState.Appearance,
  model: SettingsViewModel.Appearance,
  graphicsApi: GraphicsApi?,
) {
  IslandFieldColumn {
    ThemeField(state, model)
    BackgroundEffectsField(
      backgroundEffects = state.backgroundEffects,
      graphicsApi = graphicsApi,
      onBackgroundEffectsChange = model::onBackgroundEffectsChange,
    )
    ZoomField(state, model)
  }
}

@Composable
fun ThemeField(
  state: SettingsViewState.Appearance,
  model: SettingsViewModel.Appearance,
) {
  val i18n = LocalI18n.current

  Field(
    input = {
      ToggleButtonGroup(
        values = state.availableThemes.map { theme -> ToggleButtonItem(theme, theme.localize(i18n)) },
        selected = state.theme,
        onChange = model::onThemeChange,
      )
    },
    label = {
      Label(i18n.tr("Theme:"))
    },
  )
}

@Composable
fun BackgroundEffectsField(
  backgroundEffects: BackgroundEffects,
  graphicsApi: GraphicsApi?,
  onBackgroundEffectsChange: (BackgroundEffects) -> Unit,
) {
  val i18n = LocalI18n.current
  // A null graphicsApi does not count as software rendering, so the switch stays enabled in that
  // case.
  val useSoftwareRendering = graphicsApi == GraphicsApi.Software

  // In software mode the switch is forced off only in the UI; the stored backgroundEffects value
  // is not changed. The onChange lambda is remembered keyed on the callback, so it is rebuilt only
  // when that callback changes. It converts the boolean back with BackgroundEffects.of.
  BooleanPreference(
    enabled = !useSoftwareRendering,
    value = !useSoftwareRendering && backgroundEffects.toBoolean(),
    onChange = remember(onBackgroundEffectsChange) {
      { newValue -> onBackgroundEffectsChange(BackgroundEffects.of(newValue)) }
    },
    label = {
      Text(i18n.tr("Gradients on background"), it)
    },
  )
}

private fun Theme.localize(i18n: I18n): String =
  when (this) {
    Theme.System -> i18n.tr("System")
    Theme.Light -> i18n.tr("Light")
    Theme.Dark -> i18n.tr("Dark")
  }

@Composable
fun ZoomField(
  state: SettingsViewState.Appearance,
  model: SettingsViewModel.Appearance,
) {
  val i18n = LocalI18n.current

  Field {
    SpacedRow(1.unit) {
      Label(i18n.tr("Zoom:"))
      // Each scale is shown as a whole percent. For example, 1.25 becomes 125 and then "125%";
      // toInt truncates any fractional percent.
      Select(
        items = state.availableScales.map { scale ->
          val zoomText = (scale * 100).toInt()

          SelectItem(
            value = scale,
            accessibleContent = i18n.tr("Zoom to {{scale}}%", "scale" to zoomText.toString()),
          ) {
            val label = "$zoomText%"
            // When Select passes true, only the bare label is drawn. Otherwise a list row is
            // drawn, with a checkmark only where this scale equals state.scale.
            if (it)
              Text(label)
            else
              ListItemWithCheckmark(label, state.scale == scale)
          }
        },
        selectedValue = state.scale,
        modifier = Modifier.widthIn(max = 13.unit),
        onSelectedChange = model::onScaleChange,
      )
    }
  }
}
