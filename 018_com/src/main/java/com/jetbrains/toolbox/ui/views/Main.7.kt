/*
 * Lays out menu rows with the content on the left, taking the spare width, and the hotkey's text
 * in secondary style on the right. A text-only overload wraps a string in Text and delegates to
 * the content version. A private composable reads the account manager, i18n and URI handler from
 * composition locals. It then shows a yellow-tinted warning icon whose tooltip names the company
 * from the machine config, followed by a link that opens the enterprise login.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.warning as Warning
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette

// Composable UI helpers: menu items that show a hotkey next to their content,
// and a warning that prompts for an enterprise login.

@Composable
fun MenuItemWithHotkey(hotkey: Hotkey, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    HorizontalZebra(2.unit, modifier) {
        // weight(1f) gives the content all width the hotkey text does not use, which pushes the
        // hotkey to the end. alignByBaseline on both children lines up their first text baselines.
        Row(
            Modifier
                .alignByBaseline()
                .weight(1f),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
        ) {
            content()
        }
        SecondaryText(hotkey.toString(), Modifier.alignByBaseline())
    }
}

@Composable
fun MenuItemWithHotkey(text: String, hotkey: Hotkey, modifier: Modifier = Modifier) {
    MenuItemWithHotkey(hotkey = hotkey, modifier = modifier) { Text(text) }
}

@Composable
private fun EnterpriseAuthenticationWarning(
    actualConfig: TbeMachineConfig,
    iconTint: Color = CrystalPalette.Statuses.yellow.current
) {
    val accountManager = LocalAccountManager.current
    val enterpriseAccountProvider = accountManager.enterprise
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current

    // The company name fills the {{companyName}} placeholder. The same translated string serves as
    // both the tooltip and the icon's content description.
    val tooltipText = i18n.tr(
        "Log in to use IDEs, plugins, and configurations approved by {{companyName}}.",
        "companyName" to actualConfig.companyName
    )
    TooltipArea(tooltipText) {
        Icon(
            Gateway.Warning,
            size = 3.unit,
            iconSize = 2.25.unit,
            contentDescription = tooltipText,
            iconTint = iconTint
        )
    }

    Spacer(Modifier.width(0.5.unit))

    // Keying remember on these three values recreates the lambda only when one of them changes.
    // initiateLogin runs on each click, not during composition, so the login URI is built only
    // when the link is pressed.
    val onClick = remember(uriHandler, enterpriseAccountProvider, actualConfig) {
        {
            uriHandler.openUri(enterpriseAccountProvider.initiateLogin(actualConfig))
        }
    }
    Link(
        i18n.tr("Log in"),
        Modifier.testTag("loginButton"),
        enabled = true,
        onClick = onClick
    )
}
