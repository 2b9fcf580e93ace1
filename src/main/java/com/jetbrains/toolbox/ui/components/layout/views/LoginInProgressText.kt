/*
 * Renders a "Logging in…" label whose Retry link starts the enterprise login again and opens the
 * URI that call returns through the UriHandler.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.i18n.gettext.I18n

import org.jetbrains.crystal.TaggedText

@Composable
internal fun RowScope.LoginInProgressText(
    i18n: I18n,
    uriHandler: UriHandler,
    enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    machineConfig: TbeMachineConfig
) {
    // Only the [link] span is clickable, and each click calls initiateLogin anew with the same
    // machine config.
    TaggedText(i18n.tr("Logging in… [link]Retry[/link]"), onClick = {
        uriHandler.openUri(enterpriseAccountProvider.initiateLogin(machineConfig))
    })
}
