/*
 * Orders provider view states, shows an enterprise login warning, and routes provider selections
 * to navigation screens. sortProviders splits the list into bundled and external groups, and the
 * bundled order then decides which hotkey each bundled provider gets. Both menu clicks and
 * shortcuts go through handleProvidersMenuClick, which maps a provider id to a Screen and
 * navigates there. The warning composable reads the account manager, translations and URI handler
 * from composition locals, so it must run inside a composition that provides them.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.ShortcutSubscriptionScope
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * A provider's position in this list is its sort key: "local" is 0, "jba" is 1 and
 * "toolboxenterprise" is 2.
 */
private val wellKnownProviderOrder: List<String> = listOf("local", "jba", "toolboxenterprise")

// Providers missing from wellKnownProviderOrder sort after all known ones.
private val ProviderSelectorViewState.sortKey: Int
    get() = wellKnownProviderOrder.indexOf(id).takeIf { it != -1 } ?: Int.MAX_VALUE

// Bundled providers keep the well-known order (then by name); external providers are ordered by name.
private fun sortProviders(providers: List<ProviderSelectorViewState>): Providers {
    val (bundledProviders, externalProviders) = providers.partition { it.isBundled }
    // Providers with the same sort key, such as two unknown ids that both get Int.MAX_VALUE, are
    // then ordered by name.
    val sortedBundledProviders = bundledProviders
        .sortedWith(compareBy<ProviderSelectorViewState> { it.sortKey }.thenBy { it.name })
    val sortedExternalProviders = externalProviders.sortedBy { it.name }
    return Providers(sortedBundledProviders, sortedExternalProviders)
}

@Composable
private fun EnterpriseAuthenticationWarning(
    actualConfig: TbeMachineConfig,
    iconTint: Color = CrystalPalette.Statuses.yellow.current,
) {
    val accountManager = LocalAccountManager.current
    val enterprise = accountManager.enterprise
    val i18n = LocalI18n.current
    val annotatedStringUriHandler: UriHandler = LocalUriHandler.current
    val tooltipText = i18n.tr(
        text = "Log in to use IDEs, plugins, and configurations approved by {{companyName}}.",
        "companyName" to actualConfig.companyName
    )
    TooltipArea(
        tooltipText = tooltipText
    ) {
        // The same translated text serves as both the tooltip and the icon's description.
        Icon(GenericImageKeys.Warning, tooltipText, size = 2.25.unit, tint = iconTint, strokeWidth = 3.unit)
    }

    Spacer(modifier = Modifier.width(0.5.unit))
    // The click lambda is remembered using the handler, the enterprise account and the config as
    // keys, so it is rebuilt only when one of them changes. A click opens the URI returned by
    // enterprise.initiateLogin.
    Link(i18n.tr("Log in"), modifier = Modifier.testTag("loginButton"), enabled = true, onClick = remember(annotatedStringUriHandler, enterprise, actualConfig) {
        { annotatedStringUriHandler.openUri(enterprise.initiateLogin(actualConfig)) }
    })
}

private fun handleProvidersMenuClick(navigator: Navigator, id: String) {
    // Only "local" and "recents" get dedicated screens. Every other id, including "jba", becomes a
    // GatewayProvider screen.
    when (id) {
        "local" -> Screen.Main
        "recents" -> Screen.Recents
        else -> Screen.GatewayProvider(id)
    }.let { navigator.navigate(it) }
}

private fun selectProviderFromShortcut(provider: ProviderSelectorViewState, navigator: Navigator) =
    handleProvidersMenuClick(navigator, provider.id)

private fun registerBundledProviderShortcuts(
    providers: Providers,
    bundledProvidersHotkeys: List<Hotkey>,
    navigator: Navigator,
    subscription: ShortcutSubscriptionScope
) {
    // The hotkey at each index goes to the bundled provider at the same index. The hotkey list
    // therefore needs at least as many entries as there are bundled providers, or the lookup
    // throws.
    for ((index, provider) in providers.bundledProviders.withIndex()) {
        subscription.addShortcut(bundledProvidersHotkeys[index], true) {
            selectProviderFromShortcut(provider, navigator)
        }
    }
}
