/*
 * Compose screens for joining an organization's IDE Services server: one tests the connection to
 * the configured URL, and the other shows the machine config with Log In and Reject buttons. Both
 * pages are built on JoinEnterpriseWizard, which pins a footer below a body that fills the
 * remaining height. Both bodies end with IdeServicesConnection, which shows the live status held
 * in the proxy settings view model. Buttons and links call back into JoinEnterpriseViewModel
 * (back, accept, testConnection). Proxy configuration is left to the caller's onConfigureProxy
 * callback.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.security.fingerprint
import com.jetbrains.toolbox.platform.security.sha256
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.TRAY_WIDGET_WIDTH
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import jewel.ImageFromDataUrl
import java.net.URI
import java.security.cert.X509Certificate

val JoinEnterpriseScreenSectionGap = 4.unit

/**
 * Page shown while the server is being reached. Its only footer action is Back. Retrying calls
 * viewModel.testConnection, which is expected to update the proxy view model state that
 * IdeServicesConnection observes.
 */
@Composable
fun TestEnterpriseConnection(
    viewModel: JoinEnterpriseViewModel,
    onConfigureProxy: () -> Unit,
) = JoinEnterpriseWizard(
    body = {
        val i18n = LocalI18n.current
        Text(
            i18n.tr("Connecting to JetBrains IDE Services"),
            style = MaterialTheme.typography.h1,
            modifier = Modifier.widthIn(max = 300.dp)
        )
        VSpacer(2.5.unit)
        SecondaryText(
            text = i18n.tr("Tools and settings will be managed by the organization"),
            modifier = Modifier.widthIn(max = 300.dp),
        )
        VSpacer(2.5.unit)
        Text(viewModel.configUrl, color = CrystalPalette.Blues.secondaryAccent.current)
        VSpacer(1.5.unit)

        IdeServicesConnection(
            proxySettingsViewModel = viewModel.proxySettingsViewModel,
            onTestConnectionAgain = { viewModel.testConnection() },
            onConfigureProxy = onConfigureProxy
        )
    },
    leftFooter = {
        Button(onClick = viewModel::back) {
            Text(LocalI18n.current.tr("Back"))
        }
    }
)

/**
 * Page that proposes the organization's config. Rejecting is wired to viewModel.back, so rejecting
 * and going back behave the same. Accepting calls viewModel.accept.
 */
@Composable
fun ProposeEnterpriseConfig(
    viewModel: JoinEnterpriseViewModel,
    machineConfig: TbeMachineConfig,
    onConfigureProxy: () -> Unit,
) {
    JoinEnterpriseWizard(
        body = {
            EnterpriseConfig(
                machineConfig = machineConfig,
                proxySettingsViewModel = viewModel.proxySettingsViewModel,
                onTestConnectionAgain = viewModel::testConnection,
                onConfigureProxy = onConfigureProxy
            )
        },
        leftFooter = {
            ProposeEnterpriseConfigFooter(
                cwmConnectionAfter = viewModel.cwmConnectionAfter,
                serverUrl = machineConfig.tbeServerUrl,
                onAccept = viewModel::accept,
                onReject = viewModel::back
            )
        }
    )
}

@Composable
private fun ProposeEnterpriseConfigFooter(
    cwmConnectionAfter: Boolean,
    serverUrl: String,
    onAccept: () -> Unit,
    onReject: () -> Unit,
) {
    // The i18n and URI handler are read here, in the composable scope, because the click lambda
    // below runs outside composition.
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current

    // URI.create throws on malformed input, so the result becomes null instead of crashing the
    // screen. Even a parsed URI can have a null host, for example a bare word with no scheme. In
    // both cases the text falls back to the raw serverUrl.
    val uri = kotlin.runCatching { URI.create(serverUrl) }.getOrNull()
    val serverHost = uri?.host

    Column(Modifier.widthIn(max = 300.dp)) {
        // Provides body1 in the secondary text colour as the text style for the TaggedText below.
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body1.copy(color = CrystalPalette.General.secondaryText.current)) {
            // The link target is the full server URL, while the visible label is only the host.
            // Clicking it opens the target through the platform URI handler.
            TaggedText(
                i18n.tr(
                    "Log in only if you recognize and trust [link]{{serverURL}}|{{serverHost}}[/link].",
                    "serverURL" to serverUrl,
                    "serverHost" to (serverHost ?: serverUrl)
                ),
                onClick = uriHandler::openUri
            )
        }
        VSpacer(2.unit)
        SpacedRow(spacing = 2.5.unit) {
            Button(onClick = onAccept, primary = true) {
                // The label mentions connecting only when the view model says a connection follows
                // login.
                Text(if (cwmConnectionAfter) i18n.tr("Log In and Connect") else i18n.tr("Log In"))
            }
            Button(onClick = onReject) { Text(i18n.tr("Reject")) }
        }
    }
}

@Composable
fun EnterpriseConfig(
    machineConfig: TbeMachineConfig,
    proxySettingsViewModel: SettingsViewModel.Proxy,
    onTestConnectionAgain: () -> Unit,
    onConfigureProxy: () -> Unit,
) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    Column {
        // The logo string is wrapped as a DataUri and drawn at 140dp. Without a logo, a spacer of
        // the same height keeps the heading at the same vertical position.
        val logo = machineConfig.companyLogoUrl?.let(::DataUri)
        if (logo != null) {
            ImageFromDataUrl(logo.value, "", Modifier.size(140.dp))
        } else {
            VSpacer(140.dp)
        }
        VSpacer(3.5.unit)
        // Non-breaking spaces in the product name keep it from wrapping across lines inside the
        // 300dp-wide heading.
        Text(
            i18n.tr(
                "Join {{companyName}} on {{ideServicesName}}",
                "companyName" to machineConfig.companyName,
                "ideServicesName" to "JetBrains\u00A0IDE\u00A0Services"
            ),
            style = MaterialTheme.typography.h1,
            modifier = Modifier.widthIn(max = 300.dp)
        )
        VSpacer(2.5.unit)

        Column(Modifier.widthIn(max = 300.dp)) {
            // A missing analytics section counts as disabled.
            val isUsageDataCollected = machineConfig.ideAnalytics?.enabled ?: false
            // The two strings differ only by a trailing period, which is used when the usage-data
            // sentence follows.
            SecondaryText(if (isUsageDataCollected) i18n.tr("Tools and settings will be managed by the organization.") else i18n.tr("Tools and settings will be managed by the organization"))

            if (isUsageDataCollected) {
                CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(color = CrystalPalette.General.secondaryText.current)) {
                    TaggedText(
                        i18n.tr(
                            "Anonymous usage data and error reports are collected: [url]{{serverURL}}/transparency/ide_details|details[/url]",
                            "serverURL" to machineConfig.tbeServerUrl
                        ),
                        onClick = { uriHandler.openUri(it) }
                    )
                }
            }
        }

        VSpacer(2.5.unit)
        Row(verticalAlignment = Alignment.Bottom) {
            // The lock icon with certificate details appears only when the config carries at least
            // one trusted certificate. Otherwise the server link stands alone.
            if (machineConfig.httpsTrustStore.any()) {
                HttpsTrustStoreContextHelp(machineConfig.httpsTrustStore)
                HSpacer(0.5.unit)
            }
            Link(machineConfig.tbeServerUrl, url = machineConfig.tbeServerUrl, external = false)
        }
        VSpacer(1.5.unit)

        IdeServicesConnection(
            proxySettingsViewModel = proxySettingsViewModel,
            onTestConnectionAgain = onTestConnectionAgain,
            onConfigureProxy = onConfigureProxy
        )
    }
}

@Composable
fun HttpsTrustStoreContextHelp(
    certificates: List<X509Certificate>,
) {
    val i18n = LocalI18n.current
    // The open flag lives only in this composable. remember keeps it across recompositions, but it
    // resets to closed when the help leaves the composition.
    var expanded by remember {
        mutableStateOf<Boolean>(
            false
        )
    }
    // Three paths change the flag: open and dismiss requests from ContextHelp, and the anchor
    // icon's own click, which toggles it.
    ContextHelp(
        expanded = expanded,
        onOpenRequest = { expanded = true },
        onDismissRequest = { expanded = false },
        tooltip = {
            SpacedColumn(spacing = 1.unit) {
                // Each certificate gets its own block, with the heading repeated, so a store of
                // three certificates shows three blocks in one scrolling-free column.
                certificates.forEach {
                    Text(i18n.tr("Certificate info"), style = MaterialTheme.typography.h5)
                    Label(i18n.tr("Issued to: {{subjectName}}", "subjectName" to it.subjectX500Principal.name))
                    Label(i18n.tr("Issued by: {{issuerName}}", "issuerName" to it.issuerX500Principal.name))
                    // Instant.toString prints ISO-8601 in UTC, so the dates are not in the user's
                    // time zone or locale format.
                    Label(i18n.tr("Valid from: {{date}}", "date" to it.notBefore.toInstant().toString()))
                    Label(i18n.tr("Valid until: {{date}}", "date" to it.notAfter.toInstant().toString()))
                    // The hash covers the certificate's DER encoding (X509Certificate.getEncoded).
                    // This is the usual basis of SHA-256 certificate fingerprints, so it can be
                    // compared with fingerprints shown by other tools.
                    Label(i18n.tr("SHA256 fingerprint: {{sha256Fingerprint}}", "sha256Fingerprint" to fingerprint(sha256(it.encoded))))
                }
            }
        },
        modifier = Modifier.width(TRAY_WIDGET_WIDTH * .9f),
        anchor = {
            Icon(
                key = GenericImageKeys.Lock,
                contentDescription = i18n.tr("Certificate info"),
                size = 2.unit,
                modifier = Modifier
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable { expanded = !expanded })
        }
    )
}

@Composable
fun IdeServicesConnection(
    proxySettingsViewModel: SettingsViewModel.Proxy,
    onTestConnectionAgain: () -> Unit,
    onConfigureProxy: () -> Unit,
) {
    val i18n = LocalI18n.current

    // collectAsState subscribes to the view model's state flow and recomposes on every change.
    val state by proxySettingsViewModel.state.collectAsState()
    // Nothing is drawn for a null state, NotChecked or Valid. The area is empty before a check and
    // after a successful one, and only progress and failure take up space.
    when (val connectionStatus = state?.status) {
        is SettingsViewState.Proxy.ConnectionStatus.NotChecked -> Unit
        is SettingsViewState.Proxy.ConnectionStatus.Connecting -> Loader {
            SecondaryText(i18n.tr("Checking connection\u2026"))
        }

        is SettingsViewState.Proxy.ConnectionStatus.Failure -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            WithContentColor(CrystalPalette.Statuses.redText) {
                Icon(GenericImageKeys.Error, color = CrystalPalette.Statuses.red.current)
                HSpacer(1.unit)
                // FlowRow lets the message and the two links wrap onto new lines in the narrow
                // tray width instead of being cut off.
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(1.5.unit)
                ) {
                    // The failure message is localized with the current i18n at render time.
                    Text(connectionStatus.message.localize(i18n))
                    Link(i18n.tr("Try again"), onClick = onTestConnectionAgain)
                    Link(i18n.tr("Configure proxy"), onClick = onConfigureProxy)
                }
            }
        }

        is SettingsViewState.Proxy.ConnectionStatus.Valid -> Unit
        null -> Unit
    }

}

/**
 * The wizard page of the join flow: the body above, the footer at the bottom.
 */
@Composable
private fun JoinEnterpriseWizard(body: @Composable () -> Unit, leftFooter: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().padding(DefaultViewContentPaddings)) {
        // weight(1f) gives the body all height not used by the footer, which keeps the footer at
        // the bottom of the padded page whatever the body's size.
        Box(Modifier.weight(1f)) { body() }
        leftFooter()
    }
}
