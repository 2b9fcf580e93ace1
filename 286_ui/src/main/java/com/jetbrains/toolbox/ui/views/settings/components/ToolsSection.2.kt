package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition

// The UpdateParallelismSetting composable draws the parallelism limit switch and its animated details.
// Members used here but declared elsewhere in this file:
//   private fun onContentVisibilityChanged(bringIntoView: () -> Unit, isContentVisible: Boolean)
//   private fun updateParallelismSettingContent(setting: SettingsViewState.UpdateParallelism, i18n: I18n, model: SettingsViewModel.Tools, scope: AnimatedVisibilityScope)
@Composable
private fun UpdateParallelismSetting(
    setting: SettingsViewState.UpdateParallelism?,
    model: SettingsViewModel.Tools,
    bringIntoView: () -> Unit
) {
    val i18n = LocalI18n.current
    // Nothing is drawn when there is no setting
    setting?.let {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Remembering the function reference keyed on model passes the same callback on every
            // recomposition until the model changes.
            BooleanPreference(
                title = i18n.tr("Limit update parallelism"),
                value = it.limited,
                onValueChanged = remember(model) { model::onLimitUpdateParallelismChange }
            )
            // The details exist only while the limit is on and expand or shrink with it. The
            // visibility callback is remembered per bringIntoView, so a new lambda is made only
            // when that function changes, and each change hands it to onContentVisibilityChanged.
            FadeInOut(
                display = it.limited,
                enter = defaultVerticalExpandTransition,
                exit = defaultVerticalShrinkTransition,
                onVisibilityChanged = remember(bringIntoView) {
                    { isContentVisible -> onContentVisibilityChanged(bringIntoView, isContentVisible) }
                }
            ) {
                // The animation scope goes along as well, so the content can use it.
                updateParallelismSettingContent(it, i18n, model, this)
            }
        }
    }
}
