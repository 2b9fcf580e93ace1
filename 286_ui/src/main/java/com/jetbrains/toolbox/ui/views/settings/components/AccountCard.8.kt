package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Button

@Composable
fun EnterpriseCompanyCard(state: SettingsViewState.Enterprise, onLeaveClick: () -> Unit) {
    val i18n = LocalI18n.current
    // Null onClick keeps the card inert, so leaving happens only through the button.
    Card(onClick = null) {
        if (state.showLeaveButton) {
            Button(i18n.tr("Leave…"), onClick = onLeaveClick)
        }
    }
}
