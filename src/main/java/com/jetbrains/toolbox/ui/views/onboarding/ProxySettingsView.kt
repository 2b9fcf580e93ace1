/*
 * Shows an onboarding screen where the user edits proxy settings held in a transactional settings
 * view model before connecting. Edits stay pending until one of two exits: the back link resets
 * them and forwards its own UI-generator value to onBack, while Connect saves them and then calls
 * onBack. Both exits leave the screen through the same onBack callback.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.BackLink
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.views.settings.components.ProxySettings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun ProxySettingsView(
    proxySettingsViewModel: SettingsViewModel.Proxy.Transactional,
    onBack: (FusEnums.UIGenerator) -> Unit,
) {
    val i18n = LocalI18n.current
    IslandView(
        viewTitle = ViewTitle("Proxy settings".trl()),
        backLink = {
            // Going back discards any unsaved proxy changes
            BackLink(onClick = {
                proxySettingsViewModel.reset()
                onBack(it)
            })
        },
        footerVisible = false,
    ) {
        ScrollableColumn(contentPadding = PaddingValues(5.unit)) {
            // The service name fills the {{ideServicesName}} placeholder as an argument, so it
            // stays the same in every language.
            Text(i18n.tr("Please specify the proxy settings to connect to {{ideServicesName}}", "ideServicesName" to "JetBrains IDE Services"))
            Spacer(Modifier.height(4.unit))
            // Empty padding is passed because the surrounding ScrollableColumn already pads its
            // content.
            ProxySettings(proxySettingsViewModel, PaddingValues(), false)
            Spacer(Modifier.height(4.unit))
            Button(i18n.tr("Connect"), enabled = true) {
                // Saving has to come before onBack so the pending edits are committed before the
                // screen is left.
                proxySettingsViewModel.save()
                // Connect always reports MOUSE, while the back link forwards whatever value
                // BackLink gives it.
                onBack(FusEnums.UIGenerator.MOUSE)
            }
        }
    }
}
