/*
 * Shows an onboarding wizard step for editing proxy settings before connecting to JetBrains IDE
 * Services. Edits go into a transactional settings view model. Connect saves them and Cancel
 * resets them, and both then call onBack with MOUSE, so the caller leaves the step either way.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.views.settings.components.ProxySettings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

/**
 * Necessary proxy settings, to connect to IDE Services
 */
@Composable
fun ViewScope.ProxySettingsView(proxySettingsViewModel: SettingsViewModel.Proxy.Transactional, onBack: (UIGenerator) -> Unit) {
    // The footer's save or reset must run before onBack, so the pending proxy values are settled
    // before the caller navigates away.
    section.wizard(
        footer = {
            ProxySettingsFooter(onConnect = {
                proxySettingsViewModel.save()
                onBack(UIGenerator.MOUSE)
            }, onCancel = {
                proxySettingsViewModel.reset()
                onBack(UIGenerator.MOUSE)
            })
        }) {
        SpacedColumn(gap = joinEnterpriseScreenSectionGap, modifier = Modifier.fillMaxSize()) {
            val i18n = LocalI18n.current
            // The service name is filled into the translated template through the ideServicesName
            // placeholder.
            Text(i18n.tr("Please specify the proxy settings to connect to {{ideServicesName}}", "ideServicesName" to "JetBrains IDE Services"))
            ProxySettings(settingsViewModel = proxySettingsViewModel, contentPadding = PaddingValues(), false)
        }
    }
}

@Composable
private fun ProxySettingsFooter(onConnect: () -> Unit, onCancel: () -> Unit) {
    SpacedRow(gap = 2.5.unit) {
        val i18n = LocalI18n.current
        // Connect is the default button.
        Button(onConnect, isDefault = true, focusable = true) {
            Text(i18n.tr("Connect"))
        }
        Button(onCancel, focusable = true) {
            Text(i18n.tr("Cancel"))
        }
    }
}
