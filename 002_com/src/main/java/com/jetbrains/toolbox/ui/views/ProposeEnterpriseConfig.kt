/*
 * Renders the screen that offers to join an organization's managed configuration, and the
 * read-only summary of that configuration. ProposeEnterpriseConfig lays out the page and places
 * EnterpriseConfig at the top, fed from viewModel.machineConfig. Below it sit the accept and
 * reject buttons, which call viewModel.accept and viewModel.done. EnterpriseConfig draws
 * everything from the TbeMachineConfig it receives: logo, title, server link, certificate popup
 * and data-collection notice. The only state it keeps is whether the certificate popup is open.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import org.jetbrains.crystal.Link
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import com.jetbrains.toolbox.common.security.fingerprint
import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Lock as lock
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.Icon as IconFunction

/**
 * Builds the full join page; it calls no view-model methods while composing and only reads
 * machineConfig and willConnectToCwmAfterJoin.
 */
@Composable
fun ProposeEnterpriseConfig(viewModel: JoinEnterpriseViewModel) {
    val i18n = LocalI18n.current
    // Needed because start and end padding swap sides in right-to-left layouts, so
    // DefaultViewContentPaddings is resolved for the current direction.
    val layoutDirection = LocalLayoutDirection.current
    // The back hotkey calls the same viewModel::done as the Reject button, so going back counts as
    // rejecting.
    HotkeyEffect(NavigateBack, viewModel::done)
    // Top padding is forced to zero while the other three sides keep the default paddings; the
    // first child is ViewTopSpacer, drawn in the background colour.
    Column(
        modifier = Modifier.fillMaxSize()
            .padding(
                start = DefaultViewContentPaddings.calculateStartPadding(layoutDirection),
                top = 0.unit,
                end = DefaultViewContentPaddings.calculateEndPadding(layoutDirection),
                bottom = DefaultViewContentPaddings.calculateBottomPadding()
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ViewTopSpacer(MaterialTheme.colors.background)
        Box(modifier = Modifier.padding(4.unit), contentAlignment = Alignment.TopStart) {
            EnterpriseConfig(viewModel.machineConfig)
        }
        Row(
            modifier = Modifier.padding(horizontal = 4.unit, vertical = 2.unit),
            horizontalArrangement = Arrangement.spacedBy(2.5.unit),
            verticalAlignment = Alignment.Top
        ) {
            // The primary button's label depends on willConnectToCwmAfterJoin, but it always calls
            // viewModel::accept either way.
            Button(
                if (viewModel.willConnectToCwmAfterJoin) i18n.tr("Log In and Connect") else i18n.tr("Log In"),
                viewModel::accept,
                primary = true,
                paddingValues = JoinEnterpriseButtonPaddingValues,
            )
            Button(
                i18n.tr("Reject"),
                viewModel::done,
                paddingValues = JoinEnterpriseButtonPaddingValues,
            )
        }
    }
}

/**
 * Stateless apart from the popup flag, so it shows only what machineConfig holds and reports no
 * choices back to a caller.
 */
@Composable
fun EnterpriseConfig(
    machineConfig: TbeMachineConfig
) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    return Column(
        verticalArrangement = Arrangement.spacedBy(4.unit),
        horizontalAlignment = Alignment.Start
    ) {
        // A missing companyLogoUrl is passed on as null instead of being wrapped in DataUrl, and
        // the image has an empty description.
        ImageFromDataUrl(machineConfig.companyLogoUrl?.let { DataUrl(it) }, "", Modifier.size(15.unit))

        // Non-breaking spaces keep the service name on one line when the heading wraps.
        Text(
            i18n.tr("Join {{companyName}} on {{ideServicesName}}",
                "companyName" to machineConfig.companyName,
                "ideServicesName" to "JetBrains\u00A0IDE\u00A0Services"),
            style = MaterialTheme.typography.h1
        )

        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The lock icon and its popup appear only when the trust store holds at least one
            // certificate; otherwise the row holds just the link.
            if (machineConfig.httpsTrustStore.any()) {
                // Because this state is remembered inside the if, it is dropped whenever the trust
                // store becomes empty, and the popup starts closed again.
                var popupOpened by remember { mutableStateOf(false) }
                ContextHelp(
                    open = popupOpened,
                    onOpen = { popupOpened = true },
                    onClose = { popupOpened = false },
                    content = {
                        VerticalZebra(1.unit) {
                            // Each certificate adds a heading and five labels, so the popup grows
                            // with the number of certificates.
                            for (cert in machineConfig.httpsTrustStore) {
                                Text(i18n.tr("Certificate info"), style = MaterialTheme.typography.h5)
                                Label(
                                    i18n.tr("Issued to: {{subjectName}}",
                                        "subjectName" to cert.subjectX500Principal.name)
                                )
                                Label(
                                    i18n.tr("Issued by: {{issuerName}}",
                                        "issuerName" to cert.issuerX500Principal.name)
                                )
                                // Instant.toString gives ISO-8601 in UTC, ending in Z, regardless
                                // of the user's time zone.
                                Label(
                                    i18n.tr("Valid from: {{date}}",
                                        "date" to cert.notBefore.toInstant().toString())
                                )
                                Label(
                                    i18n.tr("Valid until: {{date}}",
                                        "date" to cert.notAfter.toInstant().toString())
                                )
                                // The fingerprint is taken over cert.encoded, the certificate's
                                // DER bytes: sha256 hashes them, then fingerprint formats the
                                // digest.
                                Label(
                                    i18n.tr("SHA256 fingerprint: {{sha256Fingerprint}}",
                                        "sha256Fingerprint" to fingerprint(sha256(cert.encoded))),
                                )
                            }
                        }
                    },
                    modifier = Modifier.width(396.0.dp),
                ) {
                    // Clicking the icon toggles the same flag that ContextHelp's onOpen and
                    // onClose set, so all three paths stay in step.
                    IconFunction(
                        Icon.lock,
                        i18n.tr("Certificate info"),
                        size = 2.unit,
                        modifier = Modifier
                            .pointerHoverIcon(PointerIcon.Hand)
                            .clickable(onClick = { popupOpened = !popupOpened })
                    )
                }
                // This spacer sits inside the if, so with no certificates the link starts flush at
                // the row's start.
                Spacer(Modifier.width(0.5.unit))
            }
            // The server URL is both the visible text and the target.
            Link(machineConfig.tbeServerUrl, url = machineConfig.tbeServerUrl, showIcon = false)
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The two translation keys are chosen by isUsageDataCollected, the same test that
            // decides whether the notice below appears.
            SecondaryText(
                if (machineConfig.isUsageDataCollected()) {
                    i18n.tr("Tools and settings will be managed by the organization.")
                } else {
                    i18n.tr("Tools and settings will be managed by the organization")
                }
            )
            if (machineConfig.isUsageDataCollected()) {
                // The [url]target|label[/url] markup makes "details" a link to serverURL plus
                // /transparency/ide_details, and onClick hands the resolved link to the platform
                // URI handler.
                TaggedText(
                    i18n.tr("Anonymous usage data and error reports are collected: [url]{{serverURL}}/transparency/ide_details|details[/url]",
                        "serverURL" to machineConfig.tbeServerUrl),
                    Modifier.padding(vertical = 2.unit),
                    color = SECONDARY_TEXT_COLOR.current,
                    onClick = { link -> uriHandler.openUri(link) }
                )
            }
        }
    }
}

/**
 * Shared by both buttons so they get equal padding.
 */
private val JoinEnterpriseButtonPaddingValues = PaddingValues(horizontal = 4.unit, vertical = 1.unit)

/**
 * Yields true only when ideAnalytics is present and enabled is exactly true; a null ideAnalytics
 * or a false or null flag gives false.
 */
private fun TbeMachineConfig.isUsageDataCollected(): Boolean = ideAnalytics?.enabled == true
