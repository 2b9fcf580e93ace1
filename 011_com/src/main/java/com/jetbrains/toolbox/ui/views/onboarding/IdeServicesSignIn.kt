/*
 * Builds the onboarding screen for joining an organization on IDE Services from a
 * TbeMachineConfig. The screen shows the company logo, a heading and a note that the organization
 * manages tools and settings. It can add an analytics notice, a trust-store help icon and a link
 * to the server. IdeServicesConnection reads the proxy settings state held by OnboardingViewModel
 * and shows the connection-check progress or failure. On failure it offers a link that calls back
 * into the view model to open the proxy settings.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import com.jetbrains.toolbox.platform.images.assets.vector.error
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.views.onboarding.HttpsTrustStoreContextHelp
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun IdeServicesSignIn(onboardingViewModel: OnboardingViewModel, machineConfig: TbeMachineConfig) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    Column(Modifier.padding(top = 5.unit)) {
        // When companyLogoUrl is null, a 140 dp spacer takes the logo's place, so the heading sits
        // at the same height with or without a logo.
        machineConfig.companyLogoUrl?.let(::DataUrl)?.let {
            ImageFromDataUrl(it, Modifier.size(140.dp), "")
        } ?: Spacer(Modifier.height(140.dp))
        Spacer(Modifier.height(3.5.unit))
        // The non-breaking spaces keep the product name together, so it does not wrap inside the
        // 300 dp heading.
        Text(i18n.tr("Join {{companyName}} on {{ideServicesName}}",
            "companyName" to machineConfig.companyName, "ideServicesName" to "JetBrains\u00A0IDE\u00A0Services"), modifier = Modifier
            .widthIn(max = 300.dp), style = MaterialTheme.typography.h1)
        Spacer(Modifier.height(2.5.unit))
        Column(Modifier.widthIn(max = 300.dp)) {
            // When ideAnalytics is absent, the analytics notice is hidden.
            val isUsageDataCollected = machineConfig.ideAnalytics?.enabled ?: false
            // The two messages differ only by the final period. The one with the period is used
            // when the analytics sentence follows it.
            SecondaryText(if (isUsageDataCollected) {
                i18n.tr("Tools and settings will be managed by the organization.")
            } else {
                i18n.tr("Tools and settings will be managed by the organization")
            })
            if (isUsageDataCollected) {
                // The [url]…|details[/url] markup turns the word "details" into a link to the
                // server's transparency page, which opens through the platform URI handler.
                TaggedText(i18n.tr("Anonymous usage data and error reports are collected: [url]{{serverURL}}/transparency/ide_details|details[/url]", "serverURL" to machineConfig.tbeServerUrl), onUrlClick = uriHandler::openUri, color = CrystalPalette.General.secondaryText.current)
            }
        }
        Spacer(Modifier.height(2.5.unit))
        Row(verticalAlignment = Alignment.Bottom) {
            // The help icon and its spacer appear only when the trust store has at least one
            // entry. When it is empty, the link starts at the left edge.
            if (machineConfig.httpsTrustStore.any()) {
                HttpsTrustStoreContextHelp(machineConfig.httpsTrustStore)
                Spacer(Modifier.width(0.5.unit))
            }
            Link(machineConfig.tbeServerUrl, url = machineConfig.tbeServerUrl, external = false)
        }
        Spacer(Modifier.height(1.5.unit))
        IdeServicesConnection(onboardingViewModel)
    }
}

// Shows the state of the connection check to the IDE Services server.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun IdeServicesConnection(onboardingViewModel: OnboardingViewModel) {
    val i18n = LocalI18n.current
    val state by onboardingViewModel.proxySettingsViewModel.state.collectAsState()
    // Only Connecting and Failure draw anything. A null state, NotChecked and Valid leave this
    // area empty.
    when (val status = state?.status) {
        null -> {}
        is SettingsViewState.Proxy.ConnectionStatus.NotChecked -> {}
        is SettingsViewState.Proxy.ConnectionStatus.Connecting -> {
            Row(horizontalArrangement = Arrangement.spacedBy(0.5.unit)) {
                Loader {}
                SecondaryText(i18n.tr("Checking connection\u2026"))
            }
        }
        is SettingsViewState.Proxy.ConnectionStatus.Failure -> {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                WithContentColor(CrystalPalette.Statuses.red) {
                    Icon(error)
                    Spacer(Modifier.width(1.unit))
                    // FlowRow lets the proxy link move below the error message when both don't fit
                    // on one line.
                    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(1.5.unit)) {
                        Text(status.message.localize(i18n))
                        // This link opens the proxy settings through the view model.
                        Link(i18n.tr("Configure proxy"), onClick = { onboardingViewModel.showProxySettings() })
                    }
                }
            }
        }
        is SettingsViewState.Proxy.ConnectionStatus.Valid -> {}
    }
}
