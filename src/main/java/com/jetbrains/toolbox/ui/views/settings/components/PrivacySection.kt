/*
 * Shows the anonymous statistics toggle, which PrivacyContent places inside an IslandFieldColumn.
 * The toggle reads its value and lock flag from the Appearance view state and reports changes to
 * the Appearance view model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.AllowStatsContextHelp
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.ContextHelpIcon

@Composable
fun PrivacyContent(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance) {
    IslandFieldColumn {
        AnonymousStatisticsField(state, model)
    }
}

@Composable
fun AnonymousStatisticsField(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance) {
    val i18n = LocalI18n.current

    // The second argument, !isLocked, is false for a locked setting. remember(model) keeps the
    // same bound handler across recompositions until model changes. The lock help icon, whose
    // content is LockedSettingText, is built only when the setting is locked; otherwise
    // listOfNotNull yields no icons.
    BooleanPreference(
        state.anonymousStatistics.value,
        !state.anonymousStatistics.isLocked,
        remember(model) { model::onAnonymousStatisticsChange },
        label = { labelModifier ->
            AllowStatsContextHelp(
                modifier = labelModifier,
                contextHelpIcons = listOfNotNull(
                    if (state.anonymousStatistics.isLocked) ContextHelpIcon(
                        GenericImageKeys.Lock,
                        i18n.tr("More on the restricted status"),
                    ) { LockedSettingText() } else null,
                )
            )
        },
    )
}
