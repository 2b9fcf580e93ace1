/*
 * Shows "managed by" followed by the company name as a link that opens the machine config's server
 * URL.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.i18n.gettext.I18n

import org.jetbrains.crystal.TaggedText

@Composable
fun ManagedByCompanyText(i18n: I18n, machineConfig: TbeMachineConfig, uriHandler: UriHandler) {
    // Only the [url] span, which holds the company name, reacts to clicks.
    TaggedText(i18n.tr("managed by [url]{{companyName}}[/url]",
        "companyName" to machineConfig.companyName),
        onClick = {
            uriHandler.openUri(machineConfig.tbeServerUrl)
        })
}
