/*
 * Builds the label for the update-all-automatically setting, with a context help message whose
 * hint appears only while the setting is locked.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.TextWithContextHelp

@Composable
private fun UpdateAllAutomaticallyLabel(
    labelModifier: Modifier,
    i18n: I18n,
    state: SettingsViewState.Tools
) {
	TextWithContextHelp(
		text = i18n.tr("Update all tools automatically"),
		contextHelpMessage = i18n.tr("More on the restricted status"),
		labelModifier = labelModifier,
		// The hint is only offered while the setting is locked
		contextHelpHint = if (state.updateAllAutomatically.isLocked) ({
			// The parentheses make this a lambda value of the if branch rather than the branch's
			// own block.
			sectionInfoHint()
		}) else null
	)
}
