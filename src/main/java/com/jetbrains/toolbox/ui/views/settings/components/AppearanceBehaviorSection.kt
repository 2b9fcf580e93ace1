/*
 * Composes the Appearance and Behavior settings: AppearanceBehaviorSection puts
 * AppearanceBehaviorContent inside a collapsible section, and the content stacks each setting
 * field in a Column. Most fields share the appearance state and model; background effects also
 * take the graphics API from the optional advanced state, and update quality uses the self-update
 * state and model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

@Composable
fun AppearanceBehaviorSection(
  state: SettingsViewState.Appearance,
  model: SettingsViewModel.Appearance,
  advancedSettingsState: SettingsViewState.Advanced?,
  selfUpdateState: SelfUpdateViewState,
  selfUpdateModel: SelfUpdateViewModel
) {
  // Reads the translator from a composition local; the same translated string serves as both the
  // visible title and the accessible label.
  val i18n = LocalI18n.current

  CollapsibleSection(
    title = { Text(text = i18n.tr("Appearance and Behavior")) },
    accessibleContent = i18n.tr("Appearance and Behavior")
  ) {
    AppearanceBehaviorContent(
      state = state,
      model = model,
      advancedSettingsState = advancedSettingsState,
      selfUpdateState = selfUpdateState,
      selfUpdateModel = selfUpdateModel,
    )
  }
}

@Composable
fun AppearanceBehaviorContent(
  state: SettingsViewState.Appearance,
  model: SettingsViewModel.Appearance,
  advancedSettingsState: SettingsViewState.Advanced?,
  selfUpdateState: SelfUpdateViewState,
  selfUpdateModel: SelfUpdateViewModel
) {
  // Fields render top to bottom in call order, so reordering these calls reorders the settings.
  Column {
    LanguageRegionSection(state, model)
    ThemeField(state = state, model = model)
    // Graphics API is null when no advanced state is given; the change callback goes straight to
    // the model.
    BackgroundEffectsField(
      backgroundEffects = state.backgroundEffects,
      graphicsApi = advancedSettingsState?.graphicsApi,
      onBackgroundEffectsChange = model::onBackgroundEffectsChange
    )
    AutostartField(state = state, model = model)
    StartMenuShortcutField(state = state, model = model)
    UpdateAppAutomaticallyField(state, model)
    UpdateQualityField(selfUpdateState, selfUpdateModel)
    AnonymousStatisticsField(state, model)
    OpenAppShortcutField(state = state, model = model)
    ZoomField(state = state, model = model)
  }
}
