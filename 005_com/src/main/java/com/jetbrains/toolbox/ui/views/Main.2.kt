/*
 * Renders a dropdown for switching between the Recents view and dev-environment providers, built
 * from the view model's provider state and the navigator's current screen. Providers are sorted
 * and turned into menu items, with separators between the groups. Every provider item and each
 * bundled-provider shortcut goes through handleProvidersMenuClick with the navigator and the
 * provider id, while Manage providers navigates straight to the plugins screen. The anchor shows
 * the provider matching the current screen, plus an update badge when any provider has one.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.input.VK

// Builds the providers menu: the Recents entry, the bundled and external provider entries,
// and the Manage providers entry, plus the numbered shortcuts for the bundled providers.
@Composable
private fun ProvidersSelector(viewModel: ProviderSelectorViewModel) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // The open flag is kept across recompositions and shared by Menu and SelectAnchor, so both
    // read the same expanded state.
    val menuExpanded = remember { mutableStateOf(false) }
    // Both collectAsState reads subscribe to flows, so a new provider list or a screen change
    // recomposes the whole menu.
    val providers = sortProviders(viewModel.state.collectAsState().value)
    val screen = navigator.current.collectAsState().value

    // On Recents nothing is selected. A remote screen picks the provider with its id, or the first
    // provider if none matches. Any other screen uses the first provider, and with no providers
    // the result is null.
    val selectedProvider = when (screen) {
        is Screen.Recents -> null
        is Screen.RemoteScreen -> providers.allProviders.firstOrNull { it.id == screen.providerId } ?: providers.allProviders.firstOrNull()
        else -> providers.allProviders.firstOrNull()
    }

    // One hotkey per bundled provider, numbered from 1 in menu order.
    val bundledProvidersHotkeys = List(providers.bundledProviders.size) { index -> Hotkey(18, VK(index + 1)) }

    val menuItems = mutableListOf<MenuItem>()

    // Recents reuses the provider click path with a fixed id instead of navigating to a screen
    // directly.
    menuItems += MenuItem(text = i18n.tr("Recents"), onClick = remember(navigator) { { handleProvidersMenuClick(navigator, DevEnvironmentProviderId("recents")) } }, icon = { RecentsListItem() })
    menuItems += MenuSeparator()

    providers.bundledProviders.forEachIndexed { index, provider ->
        val onClick = remember(navigator, provider) { { handleProvidersMenuClick(navigator, provider.id) } }
        menuItems += MenuItem(
            text = provider.name,
            onClick = onClick,
            icon = {
                ProvidersListItemWithHotkey(
                    provider,
                    ProviderUpdateNotification.InlineIcon,
                    bundledProvidersHotkeys[index]
                )
            }
        )
    }

    // External providers get their own section only when present, and they get no hotkeys.
    if (!providers.externalProviders.isEmpty()) {
        menuItems += MenuSeparator()
        providers.externalProviders.forEach { provider ->
            val onClick = remember(navigator, provider) { { handleProvidersMenuClick(navigator, provider.id) } }
            menuItems += MenuItem(text = provider.name, onClick = onClick, icon = {
                ProvidersListItem(
                    provider,
                    ProviderUpdateNotification.InlineIcon
                )
            })
        }
    }

    // With no providers the menu is just Recents, one separator and Manage providers.
    if (!providers.allProviders.isEmpty()) {
        menuItems += MenuSeparator()
    }

    // Computed once and used by both the Manage item icon and the anchor badge.
    val anyProviderHasUpdate = providers.allProviders.any { it.updateAvailable }
    val manageProvidersLabel = i18n.tr("Manage providers…")
    menuItems += MenuItem(
        text = manageProvidersLabel,
        onClick = remember(navigator) { { navigator.navigate(Screen.GatewayPlugins) } },
        icon = {
            if (anyProviderHasUpdate) {
                MenuItemTextWithIcon(manageProvidersLabel) { ProviderUpdateAvailableIcon() }
            } else {
                Text(manageProvidersLabel)
            }
        }
    )

    Menu(menuItems, expanded = menuExpanded) {
        SelectAnchor(menuExpanded.value) {
            ProvidersSelectorAnchor(selectedProvider, anyProviderHasUpdate)
        }
    }

    // Index i binds bundledProvidersHotkeys[i], the same hotkey shown beside that provider's menu
    // item.
    DisposableShortcutSubscription(providers.bundledProviders) {
        providers.bundledProviders.forEachIndexed { index, provider ->
            shortcut(bundledProvidersHotkeys[index]) {
                handleProvidersMenuClick(navigator, provider.id)
            }
        }
    }
}
