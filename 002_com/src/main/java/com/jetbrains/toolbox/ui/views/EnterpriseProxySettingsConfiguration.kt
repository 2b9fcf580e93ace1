/*
 * Builds the enterprise proxy setup screen: a column with the app icon, a prompt and the shared
 * proxy settings form, plus a Continue button row positioned near the bottom of the available
 * height. The entry composable maps the back hotkey to close, passes the view model to the form as
 * SettingsViewModel.Proxy, and observes isConnecting to disable Continue and fade extra content in
 * and out while it is true.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import com.jetbrains.toolbox.ui.views.settings.components.ProxySettings
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseProxySettingsConfigurationViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.animations.FastFadeInOut

@Composable
internal fun EnterpriseProxySettingsConfiguration(viewModel: EnterpriseProxySettingsConfigurationViewModel) {
    val i18n = LocalI18n.current

    // Pressing the back hotkey calls viewModel.close, the same exit path the screen offers
    // elsewhere.
    HotkeyEffect(NavigateBack, viewModel::close)

    Box(Modifier.padding(60.dp), contentAlignment = Alignment.TopStart) {
        // The cast requires the view model to also be a SettingsViewModel.Proxy; any other type
        // throws ClassCastException at composition.
        EnterpriseProxySettings(viewModel as SettingsViewModel.Proxy)
    }

    BoxWithConstraints {
        // maxHeight is read from the incoming constraints, so the button row moves when the window
        // is resized.
        val overallHeight = this.maxHeight

        // With maxHeight 700dp the row's y offset is 700 - 60 - 32 = 608dp, so the 32dp-tall
        // button ends 60dp above the bottom edge.
        Box(Modifier.fillMaxSize()) {
            // Pin the button row near the bottom edge of the available height
            Row(Modifier.padding(start = 60.dp).offset(x = 0.dp, y = overallHeight - 60.dp - 32.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // collectAsState triggers recomposition whenever isConnecting changes, which flips
                // the button's enabled state.
                val isConnecting by viewModel.isConnecting.collectAsState()
                Button(
                    text = i18n.tr("Continue"),
                    onClick = viewModel::proceed,
                    height = 32.dp,
                    enabled = !isConnecting,
                    primary = true
                )

                // Visibility is driven by isConnecting, so this content appears only while
                // Continue is disabled.
                FastFadeInOut(isConnecting) {
                    EnterpriseProxySettingsConfigurationContent(i18n)
                }
            }
        }
    }
}

@Composable
fun EnterpriseProxySettings(viewModel: SettingsViewModel.Proxy) {
    val i18n = LocalI18n.current

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // A 42dp box centring a 30dp icon leaves a 6dp margin on every side.
        Box(Modifier.size(42.dp), contentAlignment = Alignment.Center) {
            ImageFromData(Build.icon, Modifier.size(30.dp), i18n.tr("{{appName}} icon",
                "appName" to "Toolbox App"))
        }

        Text(
            i18n.tr("Please specify the proxy settings to connect to {{ideServicesName}}",
                "ideServicesName" to "JetBrains IDE Services"
            ),
            Modifier.padding(
                top = 50.dp
            )
        )

        Spacer(Modifier.height(32.dp))

        // Empty PaddingValues means zero padding, because the enclosing column already handles
        // placement.
        ProxySettings(viewModel, PaddingValues())
    }
}
