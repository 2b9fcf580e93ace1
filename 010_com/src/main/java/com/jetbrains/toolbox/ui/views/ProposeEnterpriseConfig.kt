/*
 * Renders the confirmation screen for joining an organization's managed setup. All of its content
 * comes from the view model's machineConfig. A centered column shows a title, the company logo and
 * name, and a row holding the server link and, when certificates are present, a lock icon whose
 * popup lists each trusted HTTPS certificate. Below that come the data-collection notice and two
 * buttons. Log in calls viewModel.accept, while both Reject and the back hotkey call
 * viewModel.done, so leaving by the keyboard counts the same as rejecting.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.common.security.fingerprint
import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import org.jetbrains.crystal.Link
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Lock as lock
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun ProposeEnterpriseConfig(viewModel: JoinEnterpriseViewModel) {
    val i18n = LocalI18n.current
    // Read here because start and end paddings swap sides in right-to-left layouts, so the outer
    // padding must be resolved against the current direction.
    val layoutDirection = LocalLayoutDirection.current
    val uriHandler = LocalUriHandler.current

    // Back navigation calls the same done handler as the Reject button at the bottom, so
    // dismissing the screen never calls accept.
    HotkeyEffect(hotkey = NavigateBack) { viewModel.done() }

    // The top padding is zero because the vertical gap at the top comes from ViewTopSpacer
    // instead. Sides and bottom use the shared default paddings.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                start = DefaultViewContentPaddings.calculateStartPadding(layoutDirection),
                top = 0.unit,
                end = DefaultViewContentPaddings.calculateEndPadding(layoutDirection),
                bottom = DefaultViewContentPaddings.calculateBottomPadding(),
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        ViewTopSpacer(MaterialTheme.colors.background)

        // Children are centered vertically as a group, with a 1-unit gap between each one.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(1.unit,
                Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = i18n.tr("Welcome to Toolbox Enterprise"),
                style = MaterialTheme.typography.h1
            )

            // A null companyLogoUrl is passed on as a null DataUrl rather than skipping the
            // component. The content description is left empty.
            ImageFromDataUrl(
                viewModel.machineConfig.companyLogoUrl?.let { DataUrl(it) },
                "",
                Modifier.size(16.unit)
            )

            // The company name is substituted into the translated template, and TaggedText renders
            // the text between the [b] tags as bold.
            TaggedText(
                i18n.tr("You are joining [b]{{companyName}}[/b]", "companyName" to viewModel.machineConfig.companyName)
            )

            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Start,
            ) {
                // With an empty trust store, the row shows only the spacer and the server link,
                // with no lock icon or popup.
                if (viewModel.machineConfig.httpsTrustStore.any()) {
                    // Hovering opens the popup and leaving it closes it. The icon's click handler
                    // toggles the same flag, so clicking also works without hovering.
                    var expanded by remember { mutableStateOf(false) }
                    ContextHelp(
                        expanded,
                        onPointerMoved = { expanded = true },
                        onPointerExited = { expanded = false },
                        content = {
                            VerticalZebra(1.unit) {
                                // Each certificate adds a heading followed by five labels to the
                                // zebra list, so two certificates produce two such blocks.
                                viewModel.machineConfig.httpsTrustStore.forEach { cert ->
                                    Text(
                                        i18n.tr("Certificate info"),
                                        style = MaterialTheme.typography.h5,
                                    )
                                    Label(i18n.tr("Issued to: {{subjectName}}", "subjectName" to cert.subjectX500Principal.name))
                                    Label(i18n.tr("Issued by: {{issuerName}}", "issuerName" to cert.issuerX500Principal.name))
                                    // Both validity dates come from Instant.toString, so they show
                                    // as ISO-8601 UTC text rather than in a localized format.
                                    Label(i18n.tr("Valid from: {{date}}", "date" to cert.notBefore.toInstant().toString()))
                                    Label(i18n.tr("Valid until: {{date}}", "date" to cert.notAfter.toInstant().toString()))
                                    // The hash is taken over the certificate's encoded bytes, then
                                    // formatted by fingerprint() for display.
                                    Label(i18n.tr("SHA256 fingerprint: {{sha256Fingerprint}}", "sha256Fingerprint" to cert.encoded.sha256().fingerprint()))
                                }
                            }
                        }, modifier = Modifier.width(396.dp),
                        body = {
                            Icon(
                                Icon.lock,
                                contentDescription = i18n.tr("Certificate info"),
                                modifier = Modifier
                                    .pointerHoverIcon(PointerIcon.Hand)
                                    .clickable { expanded = !expanded },
                                iconSize = 2.unit
                            )
                        }
                    )
                }

                // This spacer is added even when the lock icon is absent.
                Spacer(Modifier.width(0.5.unit))

                // The raw server URL serves as both the visible text and the link target.
                Link(viewModel.machineConfig.tbeServerUrl, url = viewModel.machineConfig.tbeServerUrl, singleLine = true)
            }

            // The smaller body2 style applies only to the notice inside this provider.
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                // In the [url]target|label[/url] markup, the target is built by appending
                // /transparency/ide_details to the server URL, and "view details" is the visible
                // label. A click is opened through the platform URI handler.
                TaggedText(
                    i18n.tr(
                        "Tools and settings will be managed by the organization. Anonymous usage data and error reports are collected: [url]{{serverURL}}/transparency/ide_details|view details[/url]",
                        "serverURL" to viewModel.machineConfig.tbeServerUrl
                    ),
                    modifier = Modifier.padding(vertical = 2.unit),
                    onAddressClick = { uriHandler.openUri(it) }
                )
            }

            // Log in is styled as the primary action.
            Button(i18n.tr("Log in"), onClick = viewModel::accept, primary = true)

            Button(i18n.tr("Reject"), onClick = viewModel::done)
        }
    }
}
