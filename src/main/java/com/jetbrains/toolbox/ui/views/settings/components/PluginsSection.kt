/*
 * Shows the plugin auto-update toggle, either inside a collapsible titled section through
 * PluginsSection or on its own through PluginsContent. The toggle reads its value and lock flag
 * from the Plugins view state and reports changes to the Plugins view model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.ContextHelpIcon
import org.jetbrains.crystal.TextWithContextHelp

@Composable
fun PluginsSection(state: SettingsViewState.Plugins, model: SettingsViewModel.Plugins) {
    val i18n = LocalI18n.current

    CollapsibleSection(
        title = { Text(i18n.tr("Plugins")) },
        accessibleContent = i18n.tr("Plugins settings"),
    ) {
        PluginsContent(state, model)
    }
}

/**
 * When labelText is not null, it replaces the default translated label; PluginsSection never
 * passes one.
 */
@Composable
fun PluginsContent(
    state: SettingsViewState.Plugins,
    model: SettingsViewModel.Plugins,
    labelText: String? = null
) {
    val i18n = LocalI18n.current

    // When autoUpdater is null, nothing is drawn, so the collapsible section has an empty body.
    state.autoUpdater?.let {
        // A locked setting disables the toggle. listOfNotNull leaves the icon list empty unless
        // the setting is locked. remember(model) keeps the same bound handler across
        // recompositions until model changes.
        BooleanPreference(
            value = it.value,
            enabled = !it.isLocked,
            onChange = remember(model) { model::onAutoUpdaterChange },
            label = { labelModifier ->
                TextWithContextHelp(
                    labelText ?: i18n.tr("Plugin auto-update"),
                    icons = listOfNotNull(
                        if (it.isLocked) ContextHelpIcon(
                            GenericImageKeys.Lock,
                            i18n.tr("More on the restricted status"),
                        ) {} else null,
                    ),
                    modifier = labelModifier,
                )
            },
        )
    }
}
