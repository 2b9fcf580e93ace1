/*
 * Two Compose screens show a license agreement as HTML and allow installation only after the user
 * ticks a consent checkbox. Each screen stacks a weighted body above a footer. The footer holds
 * the checkbox, an install button that is enabled only while the box is ticked, and a Cancel
 * button. LicenseAgreement works on a ToolAndItem through the ambient application manager and runs
 * accept-then-install in a coroutine launched on that manager. NewLicenseAgreement hands accept
 * and decline to its view model. In both screens the back hotkey and Cancel go down the decline
 * path.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ToolAndItem
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.views.ViewBody
import com.jetbrains.toolbox.ui.components.layout.views.ViewFooter
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit

@Composable
fun LicenseAgreement(toolAndItem: ToolAndItem) {
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current

    val feedItem = toolAndItem.item
    // This value may be null. In that case the body renders an empty HTML string, and the back
    // hotkey, Cancel and Install all do nothing.
    val licenseAgreement = feedItem.licenseAgreement

    // Navigating back counts as declining the agreement, so leaving by hotkey has the same effect
    // as pressing Cancel.
    HotkeyEffect(NavigateBack) {
        if (licenseAgreement != null) {
            applicationManager.declineLicenseAgreement(licenseAgreement)
        }
    }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A weight of 1f gives the body all the height the footer leaves free, which keeps the
        // footer pinned below it.
        ViewBody(
            PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = 0.dp),
            Modifier.weight(1f)
        ) {
            SimpleHtmlView(
                licenseAgreement?.fullHtml ?: "",
                Modifier.padding(top = APP_VERTICAL_PADDING),
            )
        }

        ViewFooter(
            Modifier.padding(
                PaddingValues(
                    start = APP_HORIZONTAL_PADDING, end = 0.dp,
                    top = APP_VERTICAL_PADDING, bottom = APP_VERTICAL_PADDING
                )
            )
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The agreement state starts false each time this footer enters composition, so
                // Install begins disabled until the user ticks the box.
                var agree by remember { mutableStateOf(false) }
                Checkbox(
                    i18n.tr("I have read and agree with these terms and conditions"), agree, { agree = it },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(2.unit))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Button(
                        text = i18n.tr("Install {{toolName}}", "toolName" to toolAndItem.tool.name),
                        onClick = {
                            if (licenseAgreement != null) {
                                // Accept the agreement first, then install the selected build
                                applicationManager.launch {
                                    // Both calls run in order inside one coroutine, so
                                    // installation is requested only after the accept call
                                    // returns; an exception from accept skips the install.
                                    applicationManager.acceptLicenseAgreement(licenseAgreement)
                                    // The application type comes from the tool's own feed item,
                                    // while the build comes from the selected item, so the
                                    // installed build can differ from the tool's feed entry.
                                    applicationManager.installApplication(
                                        toolAndItem.tool.feedItem.applicationType,
                                        feedItem.build
                                    )
                                }
                            }
                        },
                        enabled = agree,
                        primary = true
                    )
                    Spacer(Modifier.size(1.unit))
                    Button(i18n.tr("Cancel"), onClick = {
                        if (licenseAgreement != null) {
                            // Cancel calls the same decline as the back hotkey, so both exits
                            // behave identically.
                            applicationManager.declineLicenseAgreement(licenseAgreement)
                        }
                    })
                }
            }
        }
    }
}

/**
 * This variant takes its HTML text and tool name from the view model and does no null check of its
 * own.
 */
@Composable
fun NewLicenseAgreement(viewModel: LicenseAgreementViewModel) {
    val i18n = LocalI18n.current
    HotkeyEffect(NavigateBack) {
        viewModel.decline()
    }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ViewBody(
            PaddingValues(horizontal = APP_HORIZONTAL_PADDING),
            Modifier.weight(1f)
        ) {
            // Unlike LicenseAgreement, this pads the HTML on both top and bottom.
            SimpleHtmlView(
                viewModel.htmlText,
                Modifier.padding(vertical = APP_VERTICAL_PADDING),
            )
        }

        ViewFooter(
            Modifier.padding(
                PaddingValues(
                    start = APP_HORIZONTAL_PADDING,
                    end = 0.dp,
                    top = APP_VERTICAL_PADDING,
                    bottom = APP_VERTICAL_PADDING
                )
            )
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // This is again composition-local state starting false, so a new composition
                // requires a fresh tick before Install is enabled.
                var agree by remember { mutableStateOf(false) }
                Checkbox(
                    i18n.tr("I have read and agree with these terms and conditions"), agree, { agree = it },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(2.unit))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Button(
                        text = i18n.tr("Install {{toolName}}", "toolName" to viewModel.toolName),
                        onClick = viewModel::accept,
                        enabled = agree,
                        primary = true
                    )
                    Spacer(Modifier.size(1.unit))
                    Button(i18n.tr("Cancel"), onClick = viewModel::decline)
                }
            }
        }
    }
}
