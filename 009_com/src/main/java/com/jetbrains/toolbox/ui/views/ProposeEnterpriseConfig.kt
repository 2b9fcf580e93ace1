/*
 * Shows a suggested enterprise machine configuration and lets the user accept it by logging in, or
 * reject it. The single composable reads its managers from composition locals. It shows the
 * company name, the logo and a link to the server. When the configuration carries HTTPS trust
 * certificates, a lock icon opens a popup listing each certificate's subject, issuer, validity and
 * SHA-256 fingerprint. Accepting runs in the config manager's coroutine scope: it logs out any
 * active enterprise account, accepts the configuration, calls done on the invitation manager and
 * opens the URL returned by the provider's initiateLogin. Rejecting, or the navigate-back hotkey,
 * only calls done on the invitation manager.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.common.security.fingerprint
import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalEnterpriseInvitationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import org.jetbrains.crystal.Link
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.navigation.NavigateBack

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Lock
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * machineConfig supplies every value shown; its config holds the company name, an optional logo
 * data URL, the HTTPS trust store and the server URL.
 */
@Composable
fun ProposeEnterpriseConfig(
    machineConfig: ToolboxEnterpriseMachineConfigSuggestion,
) {
    // Each manager is read from its composition local as the function runs, so the screen uses
    // whatever instances the enclosing providers supply.
    val configManager = LocalEnterpriseConfigManager.current
    val invitationManager = LocalEnterpriseInvitationManager.current
    val accountManager = LocalAccountManager.current
    val i18n = LocalI18n.current
    val direction = LocalLayoutDirection.current
    val osIntegrationManager = LocalOsIntegration.current

    val enterpriseProvider = accountManager.enterprise
    // collectAsState subscribes to the active-account state, so account changes recompose the
    // screen. The Log in handler then captures the latest account, or null when none is active.
    val activeAccount = enterpriseProvider.activeAccount.collectAsState().value

    // The navigate-back hotkey behaves like Reject: it ends the invitation without accepting the
    // configuration.
    HotkeyEffect(NavigateBack) {
        invitationManager.done()
    }

    // The outer column applies the default view paddings on start, end and bottom but zero on top,
    // leaving the top gap to ViewTopSpacer. Start and end are resolved against the current layout
    // direction, so right-to-left layouts mirror them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                start = DefaultViewContentPaddings.calculateStartPadding(direction),
                top = 0.unit,
                end = DefaultViewContentPaddings.calculateEndPadding(direction),
                bottom = DefaultViewContentPaddings.calculateBottomPadding(),
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ViewTopSpacer(MaterialTheme.colors.background)
        // The inner column centres its children on both axes with 1 unit between them, so content
        // shorter than the view sits vertically centred.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(1.unit, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            Text(
                i18n.tr("Welcome to Toolbox Enterprise"),
                style = MaterialTheme.typography.h1,
            )

            // The logo is optional: a null companyLogoUrl passes null instead of building a
            // DataUrl, and the empty string is the content description.
            ImageFromDataUrl(
                machineConfig.config.companyLogoUrl?.let { DataUrl(it) },
                "",
                modifier = Modifier.size(16.unit),
            )

            // The [b] tags in the translated text mark the substituted company name for bold
            // rendering by TaggedText.
            TaggedText(
                i18n.tr(
                    "You are joining [b]{{companyName}}[/b]",
                    "companyName" to machineConfig.config.companyName,
                )
            )

            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom
            ) {
                // The lock icon and its popup are composed only when the trust store holds at
                // least one certificate; with an empty store the row starts with the spacer and
                // the link.
                if (machineConfig.config.httpsTrustStore.any()) {
                    // The popup's open state survives recomposition; ContextHelp gets it along
                    // with open and close callbacks that flip it.
                    var expanded by remember { mutableStateOf(false) }
                    ContextHelp(
                        expanded,
                        { expanded = true },
                        { expanded = false },
                        content = {
                            VerticalZebra(1.unit) {
                                // Each certificate gets its own block of one heading and five
                                // labels, stacked by VerticalZebra with 1 unit spacing.
                                machineConfig.config.httpsTrustStore.forEach {
                                    Text(i18n.tr("Certificate info"), style = MaterialTheme.typography.h5)
                                    Label(
                                        i18n.tr(
                                            "Issued to: {{subjectName}}",
                                            "subjectName" to it.subjectX500Principal.name
                                        )
                                    )
                                    Label(
                                        i18n.tr(
                                            "Issued by: {{issuerName}}",
                                            "issuerName" to it.issuerX500Principal.name
                                        )
                                    )
                                    // Validity dates are converted from java.util.Date to Instant,
                                    // so toString prints ISO-8601 in UTC, ending in Z.
                                    Label(
                                        i18n.tr(
                                            "Valid from: {{date}}",
                                            "date" to it.notBefore.toInstant().toString()
                                        )
                                    )
                                    Label(
                                        i18n.tr(
                                            "Valid until: {{date}}",
                                            "date" to it.notAfter.toInstant().toString()
                                        )
                                    )
                                    // The fingerprint is computed over the certificate's encoded
                                    // bytes, hashed with sha256 and then formatted by fingerprint.
                                    Label(
                                        i18n.tr(
                                            "SHA256 fingerprint: {{sha256Fingerprint}}",
                                            "sha256Fingerprint" to it.encoded.sha256().fingerprint()
                                        )
                                    )
                                }
                            }
                        },
                        modifier = Modifier.width(396.dp),
                    ) {
                        // Lock icon that opens the certificate details
                        Icon(
                            Icon.Lock,
                            i18n.tr("Certificate info"),
                            2.unit,
                            modifier = Modifier
                                .pointerHoverIcon(PointerIcon.Hand)
                                .clickable { expanded = true },
                        )
                    }
                }
                // A half-unit gap sits between the lock icon, when present, and the server link.
                Spacer(Modifier.width(0.5.unit))
                // The server URL is both the visible text and the target, and the link is marked
                // external.
                Link(
                    machineConfig.config.tbeServerUrl,
                    href = machineConfig.config.tbeServerUrl,
                    external = true,
                )
            }

            // Sets the default text style to body2 for the notice below, so text inside that reads
            // LocalTextStyle uses it.
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                // The link target is the server URL followed by /transparency/ide_details, with
                // "view details" as the label. onLinkClick hands the clicked link to the OS
                // integration to open.
                TaggedText(
                    i18n.tr(
                        "Tools and settings will be managed by the organization. Anonymous usage data and error reports are collected: [url]{{serverURL}}/transparency/ide_details|view details[/url]",
                        "serverURL" to machineConfig.config.tbeServerUrl
                    ),
                    Modifier.padding(vertical = 2.unit),
                    onLinkClick = {
                        osIntegrationManager.openUrl(it)
                    }
                )
            }

            // Log in is the default button. Its steps run one after another inside a single
            // coroutine launched in configManager's scope, not in the click handler itself.
            Button(
                i18n.tr("Log in"),
                onClick = {
                    configManager.launch {
                        // Sign out of the current enterprise account before switching configuration
                        activeAccount?.let {
                            // Only the active account is logged out, by its id; when no account is
                            // active this step is skipped.
                            enterpriseProvider.logout(it.id)
                        }
                        // The suggested configuration is accepted before the invitation is closed
                        // and before the login is started.
                        configManager.acceptConfigFromLink(machineConfig)
                        invitationManager.done()
                        // initiateLogin receives machineConfig.config directly, and the OS
                        // integration opens its result as a URL.
                        osIntegrationManager.openUrl(
                            enterpriseProvider.initiateLogin(machineConfig.config)
                        )
                    }
                },
                isDefault = true,
            )

            // Reject only ends the invitation; the configuration is not accepted and no account is
            // logged out.
            Button(i18n.tr("Reject"), onClick = {
                invitationManager.done()
            })
        }

    }
}
