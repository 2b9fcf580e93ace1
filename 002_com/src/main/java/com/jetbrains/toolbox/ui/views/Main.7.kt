/*
 * Renders sign-in warnings for a JetBrains Account session and for a Toolbox Enterprise session.
 * Both composables read the account manager, translations and URI handler from composition locals,
 * then open in the browser the URI that the provider's initiateLogin returns. The account variant
 * keeps a local expanded flag and passes it to AuthenticationWarning. The enterprise variant shows
 * a warning icon with a tooltip naming the company from the machine config, followed by an inline
 * log-in link.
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
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Warning as warning

// Authentication warnings for JetBrains Account and Toolbox Enterprise sessions.

@Composable
private fun JbaAuthenticationWarning(iconTint: Color = WARNING_TEXT_COLOR.current) {
    val accountManager = LocalAccountManager.current
    val jbaAccountProvider = accountManager.jba
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    // Remembered across recompositions and starts collapsed; both login paths set it back to false
    // before opening the URI, so the detail closes as the browser opens.
    var expanded by remember { mutableStateOf(false) }

    AuthenticationWarning(
        expanded = expanded,
        onExpand = { expanded = true },
        onCollapse = { expanded = false },
        iconTint = iconTint,
        text = i18n.tr("Authentication warning: your session has expired. Please click to log in again."),
        onClick = {
            expanded = false
            uriHandler.openUri(jbaAccountProvider.initiateLogin())
        }
    ) {
        // The [url]…[/url] span is the clickable part, and handling that tag runs the same steps
        // as the onClick above.
        TaggedText(
            text = i18n.tr("Your session has expired.\nPlease [url]log in[/url] again."),
            onTagHandled = {
                expanded = false
                uriHandler.openUri(jbaAccountProvider.initiateLogin())
            }
        )
    }
}

@Composable
private fun EnterpriseAuthenticationWarning(actualConfig: TbeMachineConfig, iconTint: Color = WARNING_TEXT_COLOR.current) {
    val accountManager = LocalAccountManager.current
    val enterpriseAccountProvider = accountManager.enterprise
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    // Built once and used for both the tooltip and the icon's content description, so the two
    // always show the same company name.
    val tooltipText = i18n.tr(
        "Log in to use IDEs, plugins, and configurations approved by {{companyName}}.",
        "companyName" to actualConfig.companyName
    )

    TooltipArea(tooltipText) {
        org.jetbrains.crystal.Icon(Icon.warning, tooltipText, 2.25.unit, 3.unit, tint = iconTint)
    }
    // Puts a half-unit gap between the warning icon and the link that follows it.
    Spacer(Modifier.width(0.5.unit))
    Link(
        i18n.tr("Log in"),
        onClick = { uriHandler.openUri(enterpriseAccountProvider.initiateLogin(actualConfig)) },
        inline = true
    )
}
