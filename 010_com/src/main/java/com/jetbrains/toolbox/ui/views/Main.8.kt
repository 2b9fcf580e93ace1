/*
 * Two private composables show a login warning for each account type. The JBA one keeps an
 * expanded flag in remembered state and passes it to AuthenticationWarning, with expand and
 * collapse callbacks and a click handler. That handler and the tagged-text link both clear the
 * flag, then open the URI from jba.initiateLogin(). The enterprise one shows a warning icon with a
 * tooltip naming the company, followed by a link that opens the URI from the enterprise provider's
 * initiateLogin for the given config. Both read the account manager, translations and URI handler
 * from composition locals.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Link

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.icon.Warning as warning
import org.jetbrains.crystal.icons.Icon

// Authentication warning composables: the JBA session-expired warning and
// the enterprise login warning.

@Composable
private fun JbaAuthenticationWarning(iconTint: Color = WARNING_TEXT_COLOR.current) {
    val accountManager = LocalAccountManager.current
    val jba = accountManager.jba
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current

    // remember keeps the flag across recompositions, so it survives redraws, and it starts
    // collapsed.
    var expanded by remember { mutableStateOf(false) }
    val onExpand = { expanded = true }
    val onCollapse = { expanded = false }

    AuthenticationWarning(
        expanded,
        onExpand,
        onCollapse,
        iconTint,
        i18n.tr("Authentication warning: your session has expired. Please click to log in again."),
        {
            // The flag is cleared before the login URI opens, so the warning is already collapsed
            // once the browser takes over.
            expanded = false
            uriHandler.openUri(jba.initiateLogin())
        }) {
        TaggedText(
            i18n.tr("Your session has expired.\nPlease [url]log in[/url] again."),
            onTagClicked = {
                expanded = false
                uriHandler.openUri(jba.initiateLogin())
            })
    }
}

@Composable
private fun EnterpriseAuthenticationWarning(
    actualConfig: TbeMachineConfig,
    iconTint: Color = WARNING_TEXT_COLOR.current,
) {
    val accountManager = LocalAccountManager.current
    val enterpriseAccountProvider = accountManager.enterprise
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current

    // The same text serves as tooltip and as the icon's content description, and {{companyName}}
    // is filled from the config.
    val tip =
        i18n.tr(
            "Log in to use IDEs, plugins, and configurations approved by {{companyName}}.",
            "companyName" to actualConfig.companyName
        )

    TooltipArea(tip) {
        Icon(
            Icon.warning,
            tip,
            tint = iconTint,
            width = 2.25.unit,
            height = 3.unit,
        )
    }
    // A half-unit gap separates the icon from the link.
    Spacer(Modifier.width(0.5.unit))
    Link(
        i18n.tr("Log in"),
        onClick = { uriHandler.openUri(enterpriseAccountProvider.initiateLogin(actualConfig)) },
        external = true
    )
}
