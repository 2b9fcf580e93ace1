/*
 * Renders the label for the automatic-update setting as text with a context-help link. The
 * caller's restricted-status help is passed through only when state.updateAllAutomatically reports
 * it is locked.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.TextWithContextHelp

@Composable
fun UpdateAllAutomaticallyLabel(i18n: I18n, state: SettingsViewState.Tools, labelModifier: Modifier, restrictedStatusHelp: @Composable () -> Unit) {
    // Both strings go through i18n.tr, so they follow the active translation; the caller owns the
    // modifier and the help content.
    TextWithContextHelp(
        text = i18n.tr("Update all tools automatically"),
        linkText = i18n.tr("More on the restricted status"),
        modifier = labelModifier,
        // Context help is only offered while the setting is locked
        contextHelpContent = if (state.updateAllAutomatically.isLocked()) restrictedStatusHelp else null,
    )
}
