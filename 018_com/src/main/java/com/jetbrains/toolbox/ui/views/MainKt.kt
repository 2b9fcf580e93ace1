/*
 * Builds the provider picker, a dropdown menu listing Recents, the bundled providers with number
 * hotkeys, any external providers and a manage entry. Its anchor shows the provider that matches
 * the current screen. The provider lists come from the view model's state after sortProviders, and
 * the screen comes from the navigator; both are collected as Compose state, so the menu is rebuilt
 * when either changes. Every provider click and hotkey goes through handleProvidersMenuClick with
 * the navigator and the provider id.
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
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.input.VK

@Composable
internal fun ProvidersSelector(viewModel: ProviderSelectorViewModel) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // A fresh list on each recomposition, so the menu order is exactly the order of the add calls
    // below.
    val menuItems = mutableListOf<MenuItem>()
    // Remembered so the open or closed state survives recomposition; Menu receives the state
    // itself, not its value, so it can change it.
    val isMenuExpanded = remember { mutableStateOf(false) }
    val providers = sortProviders(viewModel.state.collectAsState().value)
    val currentScreen = navigator.current.collectAsState().value
    // Recents shows no provider in the anchor. Any other screen falls back to the first provider,
    // or to none while allProviders is empty.
    val selectedProvider = when (currentScreen) {
        is Screen.Recents -> null
        is Screen.RemoteScreen -> providers.allProviders.firstOrNull { provider -> provider.id == currentScreen.providerId } ?: providers.allProviders.firstOrNull()
        else -> providers.allProviders.firstOrNull()
    }
    // Number hotkeys (1, 2, ...) for the bundled providers, in menu order
    val vkNumberHotkeys = providers.bundledProviders.mapIndexed { index, _ ->
        Hotkey(18, VK(index + 1))
    }

    // Recents goes through the same handler as the providers, using the fixed id "recents".
    menuItems.add(MenuItem(
        content = { RecentsIcon() },
        text = i18n.tr("Recents"),
        onClick = remember(navigator) { { handleProvidersMenuClick(navigator, DevEnvironmentProviderId("recents")) } }
    ))

    menuItems.add(MenuSeparator())

    providers.bundledProviders.forEachIndexed { index, provider ->
        menuItems.add(MenuItem(
            text = provider.name,
            onClick = remember(navigator, provider) { { handleProvidersMenuClick(navigator, provider.id) } },
            content = {
                ProvidersListItemWithHotkey(
                    provider = provider,
                    notificationType = ProviderUpdateNotification.InlineIcon,
                    hotkey = vkNumberHotkeys[index])
            }))
    }

    // This separator is added only when external providers exist, so an empty section leaves no
    // doubled separator.
    if (providers.externalProviders.isNotEmpty()) {
        menuItems.add(MenuSeparator())

        providers.externalProviders.forEachIndexed { _, provider ->
            menuItems.add(MenuItem(
                text = provider.name,
                onClick = remember(navigator, provider) { { handleProvidersMenuClick(navigator, provider.id) } },
                content = { ProvidersListItem(provider, ProviderUpdateNotification.InlineIcon) }
            ))
        }
    }

    // With no providers at all, the separator after Recents is the only one above the manage
    // entry.
    if (providers.allProviders.isNotEmpty()) {
        menuItems.add(MenuSeparator())
    }

    // True if at least one provider has an update; it sets the manage entry's icon and also forces
    // the update marker in the anchor.
    val hasUpdates = providers.allProviders.any { it.updateAvailable }

    val manageProvidersText = i18n.tr("Manage providers…")

    menuItems.add(MenuItem(
        text = manageProvidersText,
        onClick = remember(navigator) { {
            navigator.navigate(Screen.GatewayPlugins)
        } },
        content = {
            if (hasUpdates) {
                MenuItemTextWithIcon(text = manageProvidersText, icon = { UpdateIcon() })
            }
            else {
                Text(manageProvidersText)
            }
        }
    ))

    Menu(
        anchor = {
            SelectAnchor(isMenuExpanded.value) {
                // On Recents, or while there are no providers, selectedProvider is null and the
                // anchor shows no provider.
                selectedProvider?.let { provider ->
                    ProvidersListItem(provider, ProviderUpdateNotification.InlineIcon, forceUpdateNotification = hasUpdates)
                }
            }
        },
        items = menuItems,
        expanded = isMenuExpanded
    )

    // Each bundled provider at index i is bound to vkNumberHotkeys[i], the same hotkey shown
    // beside it in the menu; for example, the second bundled provider gets VK(2).
    DisposableShortcutSubscription(arrayOf(providers.bundledProviders)) {
        providers.bundledProviders.forEachIndexed { index, provider ->
            subscribe(
                hotkey = vkNumberHotkeys[index],
                onHotkey = { handleProvidersMenuClick(navigator, provider.id) }
            )
        }
    }
}
