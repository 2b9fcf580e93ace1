/*
 * Builds the appearance settings section: a theme toggle group, a background-gradient switch and a
 * zoom selector, stacked inside an IslandFieldColumn. Each control reads its current value from
 * SettingsViewState.Appearance and writes user changes back by assigning a property on
 * SettingsViewModel.Appearance. The gradient field gets a callback instead of the model, so it
 * depends only on the effects value and the graphics API. All visible text is translated through
 * the I18n from LocalI18n.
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
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Select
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

    // remember(model) keeps the same setter lambda across recompositions until the model instance
    // changes.
    BackgroundEffectsField(state.backgroundEffects, graphicsApi, remember(model) {
      { effects: BackgroundEffects ->
        model.backgroundEffects = effects
      }
    })

    ZoomField(state, model)
  }
}

@Composable
fun ThemeField(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance) {
  val localI18n = LocalI18n.current
  Field(label = {
    val items = state.availableThemes.map { theme ->
      ToggleButtonItem(theme, theme.localize(localI18n))
    }

    ToggleButtonGroup(
      toggleItems = items,
      selected = state.theme,
      onSelectedChanged = remember(model) {
        { selected: Theme ->
          model.theme = selected
        }
      }
    )
  }) {
    Label(localI18n.tr("Theme:"))
  }
}

@Composable
fun BackgroundEffectsField(
  backgroundEffects: BackgroundEffects,
  graphicsApi: GraphicsApi?,
  onBackgroundEffectsChange: (BackgroundEffects) -> Unit,
) {
  val i18n = LocalI18n.current
  // Software rendering forces gradients off and locks the toggle
  val isSoftwareGraphicsApi = graphicsApi == GraphicsApi.Software
  // Under software rendering the switch shows off even if the stored setting is on, and it cannot
  // be changed. Otherwise the Boolean from the switch is wrapped with BackgroundEffects.of before
  // being passed to the callback.
  BooleanPreference(
    value = !isSoftwareGraphicsApi && backgroundEffects.toBoolean(),
    enabled = !isSoftwareGraphicsApi,
    onValueChange = remember(onBackgroundEffectsChange) { { newValue: Boolean ->
      onBackgroundEffectsChange(BackgroundEffects.of(newValue))
    } },
    label = { labelModifier ->
      Text(i18n.tr("Gradients on background"), labelModifier)
    }
  )
}

@Composable
fun ZoomField(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance) {
  val i18n = LocalI18n.current

  Field {
    SpacedRow(1.unit) {
      Label(i18n.tr("Zoom:"))

      Select(
        items = state.availableScales.map { scale ->
          val scaleInt = (scale * 100).toInt()
          val ariaLabel = i18n.tr("Zoom to {{scale}}%", "scale" to scaleInt.toString())

          SelectItem(
            value = scale,
            ariaLabel = ariaLabel,
          ) { isSelected ->
            val valueText = "$scaleInt%"

            // When the item lambda is called with true, only the bare percentage is drawn.
            if (isSelected) {
              Text(valueText)
            }
            else {
              // The checkmark is decided by comparing against state.scale, not by the isSelected
              // flag.
              ListItemWithCheckmark(title = valueText, isSelected = state.scale == scale)
            }
          }
        },
        selectedValue = state.scale,
        modifier = Modifier.widthIn(max = 13.unit),
        onSelectedChanged = remember(model) {
          { scale: Float -> model.scale = scale }
        })
    }
  }
}

/**
 * The when has no else branch, so a new Theme value would stop this from compiling until it gets a
 * translation here.
 */
private fun Theme.localize(i18n: I18n): String {
  return when (this) {
    Theme.System -> i18n.tr("System")
    Theme.Light -> i18n.tr("Light")
    Theme.Dark -> i18n.tr("Dark")
  }
}
